/*
 * Talks to the panel service over HTTP: fetches and stores the remote settings, logs in, and turns
 * the panel's JSON or M3U output into Channel lists, EPG entries and a local cache file. Every
 * request goes through download with fixed timeouts. Login tries the DNS hosts chosen by AppDns,
 * and the resulting Session carries the host that all later API and stream URLs use. The settings
 * JSON is stored under "cfg" before applyCfg copies it into AppState.cfg, and saveCache and
 * loadCache share one positional array layout.
 */
package com.valririo.player

import android.content.*
import android.util.Base64
import androidx.compose.runtime.*
import kotlinx.coroutines.*
import org.json.*
import java.io.*
import java.net.URL
import java.text.*
import java.util.*

fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
/**
 * A null array yields an empty list instead of failing.
 */
fun JSONArray?.strs() = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
/**
 * org.json's isNull is also true for an absent key, so a missing key and a JSON null both give
 * null.
 */
fun JSONObject.str(k: String): String? = if (isNull(k)) null else getString(k)

/**
 * Does nothing when no settings are stored; each missing key keeps the AppCfg default.
 */
fun SharedPreferences.applyCfg() {
    val j = JSONObject(getString("cfg", null) ?: return)
    val d = AppCfg()
    val s = { k: String, v: String -> j.optString(k, v) }
    val b = { k: String, v: Boolean -> j.optBoolean(k, v) }
    // The colour is read as a long and then truncated to Int, so an ARGB value above
    // Int.MAX_VALUE, such as 0xFF0000FF, keeps its 32-bit pattern.
    AppState.cfg = AppCfg(
        j.optJSONArray("servers")?.objs()?.map { ServerCfg(it.optString("name"), it.optJSONArray("dns").strs(), it.optString("logoUrl"), it.optString("bannerUrl")) } ?: d.servers,
        s("qrUrl", d.qrUrl), s("qrText", d.qrText), s("appName", d.appName), if (j.has("color")) j.getLong("color").toInt() else d.color,
        s("logoUrl", d.logoUrl), s("bgUrl", d.bgUrl), s("loginText", d.loginText), s("banner", d.banner),
        b("epg", d.epg), b("parental", d.parental), b("dnsOption", d.dnsOption), b("cont", d.cont), j.optInt("defaultDns", d.defaultDns),
        j.optInt("defaultSort", d.defaultSort), b("maintOn", d.maintOn), s("maintText", d.maintText), j.optLong("minVersion", d.minVersion),
        s("updUrl", d.updUrl), s("updText", d.updText))
}

suspend fun fetchConfig(prefs: SharedPreferences, apply: Boolean): RemoteCfg {
    // A cfg_url saved in preferences overrides the built-in address.
    val t = download(prefs.getString("cfg_url", null) ?: Config.CONFIG_URL)
    val j = JSONObject(t)
    // Parsing comes first, so text that is not JSON throws before it can replace the stored
    // settings.
    prefs.edit().putString("cfg", t).apply()
    if (apply) prefs.applyCfg()
    // An empty or missing dns array falls back to the built-in host list.
    return RemoteCfg(j.optJSONArray("dns").strs().ifEmpty { Config.FALLBACK_DNS }, j.str("message"),
        j.optString("trialUrl", Config.TRIAL_URL), j.optString("whatsapp", Config.WHATSAPP))
}

object AppDns {
    /**
     * 0 tries every host in order; a value n from 1 to the host count pins host n-1. It is Compose
     * state, so the account chips recompose.
     */
    var chosen by mutableStateOf(0)
    var remote: List<String>? = null
    fun setMode(m: Int) { chosen = m }
    /**
     * Hosts come from the chosen server's list, then the remote list, then the built-in fallback.
     */
    fun all() = AppState.server?.dns ?: remote ?: Config.FALLBACK_DNS

    /**
     * Returns the first host result that does not throw. An AuthException is rethrown at once
     * without trying further hosts. Other errors move on to the next host, and the last one is
     * thrown when all fail, or a plain IOException if the list is empty.
     */
    suspend fun <T> tryHosts(f: suspend (String) -> T): T {
        var err: Exception = IOException()
        // Example: with hosts a, b, c, chosen 2 tries only b, while 0, or an out-of-range value
        // such as 4, tries all three.
        for (h in all().let { if (chosen in 1..it.size) listOf(it[chosen - 1]) else it })
            try { return f(h) } catch (e: AuthException) { throw e } catch (e: Exception) { err = e }
        throw err
    }
}

suspend fun download(url: String) = withContext(Dispatchers.IO) {
    // Allows up to 8 s to connect and 20 s per read, and returns the whole body as one string.
    URL(url).openConnection().run { connectTimeout = 8000; readTimeout = 20000; getInputStream().use { String(it.readBytes()) } }
}

fun auth(s: Session) = "username=${s.user}&password=${s.pass}"
suspend fun api(s: Session, q: String) = download("${s.dns}/player_api.php?${auth(s)}$q")
fun m3uUrl(s: Session) = "${s.dns}/get.php?${auth(s)}&type=m3u_plus&output=ts"

suspend fun login(user: String, pass: String) = AppDns.tryHosts { h ->
    val u = JSONObject(api(Session(h, user, pass, null, null, false), "")).getJSONObject("user_info")
    // Each host is probed with an empty query, and the user_info auth flag must be 1.
    if (u.optInt("auth") != 1) throw AuthException("Acesso negado")
    // exp_date is in seconds and is multiplied by 1000 for Date; a null or non-numeric value means
    // no expiry and no display date.
    val ts = u.str("exp_date")?.toLongOrNull()
    Session(h, user, pass, ts?.let { SimpleDateFormat("dd/MM/yyyy").format(Date(it * 1000)) }, ts, u.optString("is_trial") == "1")
}

/**
 * Pairs each #EXTINF line with the next line as its URL, so an #EXTINF on the last line is
 * dropped. The name is the text after the last comma, so "A, B" yields " B". Kind comes from the
 * URL path: /movie/ gives 1, /series/ gives 2, anything else 0.
 */
fun parseM3u(text: String): List<Channel> {
    val l = text.lines().map { it.trim() }
    return l.indices.filter { l[it].startsWith("#EXTINF") && it + 1 < l.size }.map { i ->
        val a = { k: String -> Regex("$k=\"([^\"]*)\"").find(l[i])?.groupValues?.get(1) }
        val u = l[i + 1]
        Channel(l[i].substringAfterLast(','), a("tvg-logo"), a("group-title"), u, if ("/movie/" in u) 1 else if ("/series/" in u) 2 else 0)
    }
}

suspend fun streams(s: Session, kind: Int, cat: String, path: String): List<Channel> {
    // Category ids map to names so each stream gets its group; an unknown id gives a null group.
    val g = JSONArray(api(s, "&action=get_${cat}_categories")).objs().associate { it.optString("category_id") to it.str("category_name") }
    // Series use a different action and id field, and only series keep their id as seriesId for
    // episode loading.
    val sr = kind == 2
    return JSONArray(api(s, "&action=" + if (sr) "get_series" else "get_${cat}_streams")).objs().map {
        val id = it.optString(if (sr) "series_id" else "stream_id")
        Channel(it.optString("name"), it.str(if (sr) "cover" else "stream_icon"), g[it.optString("category_id")],
            "${s.dns}/$path/${s.user}/${s.pass}/$id.${it.optString("container_extension", "ts")}", kind, id.takeIf { sr }, added = it.optLong("added"), rating = it.str("rating"))
    }
}

suspend fun loadLive(s: Session) = streams(s, 0, "live", "live")
suspend fun loadMovies(s: Session) = streams(s, 1, "vod", "movie")
suspend fun loadSeries(s: Session) = streams(s, 2, "series", "series")

suspend fun loadEpisodes(s: Session, id: String, logo: String?): List<Channel> {
    // episodes is keyed by season, each key holding a list; every episode becomes a kind-2 channel
    // grouped as "Temporada k" that shares the series logo.
    val e = JSONObject(api(s, "&action=get_series_info&series_id=$id")).getJSONObject("episodes")
    return e.keys().asSequence().toList().flatMap { k ->
        e.getJSONArray(k).objs().map { Channel(it.optString("title"), logo, "Temporada $k", "${s.dns}/series/${s.user}/${s.pass}/${it.optString("id")}.${it.optString("container_extension")}", 2) }
    }
}

/**
 * The stream id is the last URL segment before the extension, e.g. .../live/u/p/123.ts gives 123.
 */
suspend fun loadEpg(s: Session, c: Channel) = JSONObject(api(s, "&action=get_short_epg&stream_id=" + c.url.substringAfterLast('/').substringBefore('.')))
    .getJSONArray("epg_listings").objs().map {
        // Title and description arrive Base64-encoded and are decoded with the default flags.
        val b = { k: String -> String(Base64.decode(it.optString(k), Base64.DEFAULT)) }
        Epg(b("title"), it.optLong("start_timestamp"), it.optLong("stop_timestamp"), b("description"))
    }

/**
 * Upper-cases the name, splits it on non-alphanumerics and strips a trailing P, so "1080p" matches
 * "1080". The tags come in pairs of equal rank, so index/2 picks the label: UHD at 1 gives 4K,
 * 1080 at 3 gives FHD, SD at 6 gives SD. "HDTV" stays one word and yields null.
 */
fun detectQuality(name: String): String? {
    val w = name.uppercase().split(Regex("[^A-Z0-9]+")).map { it.removeSuffix("P") }
    val i = listOf("4K", "UHD", "FHD", "1080", "HD", "720", "SD").indexOfFirst { it in w }
    return if (i < 0) null else listOf("4K", "FHD", "HD", "SD")[i / 2]
}

fun cacheFile(ctx: Context) = File(ctx.filesDir, "cache.json")

suspend fun saveCache(ctx: Context, list: List<Channel>) = withContext(Dispatchers.IO) {
    // Each channel becomes a positional array; loadCache reads the same indices, so both must
    // change together.
    cacheFile(ctx).writeText(JSONArray(list.map { it.run { JSONArray(listOf(name, logo, group, url, kind, seriesId, key, added, rating)) } }).toString())
}

suspend fun loadCache(ctx: Context) = withContext(Dispatchers.IO) {
    val f = cacheFile(ctx)
    // With no cache file the result is an empty list; index 6 restores the stored key as written.
    if (!f.exists()) listOf() else JSONArray(f.readText()).let { l -> (0 until l.length()).map { l.getJSONArray(it) } }.map {
        val s = { i: Int -> if (it.isNull(i)) null else it.getString(i) }
        Channel(it.getString(0), s(1), s(2), it.getString(3), it.getInt(4), s(5), it.getString(6), it.getLong(7), s(8))
    }
}
