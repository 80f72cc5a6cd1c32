package com.valririo.player

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

suspend fun download(url: String) = withContext(Dispatchers.IO) {
    URL(url).openConnection().run { connectTimeout = 8000; readTimeout = 20000; getInputStream().use { String(it.readBytes()) } }
}

fun auth(s: Session) = "username=${s.user}&password=${s.pass}"
suspend fun api(s: Session, q: String) = download("${s.dns}/player_api.php?${auth(s)}$q")
fun m3uUrl(s: Session) = "${s.dns}/get.php?${auth(s)}&type=m3u_plus&output=ts"

/** Over AppDns's hosts; auth other than 1 is the panel's refusal. */
suspend fun login(user: String, pass: String) = AppDns.tryHosts { h ->
    val u = JSONObject(api(Session(h, user, pass, null, null, false), "")).getJSONObject("user_info")
    if (u.optInt("auth") != 1) throw AuthException("Usuário ou senha inválidos")
    val ts = u.str("exp_date")?.toLongOrNull()
    Session(h, user, pass, ts?.let { SimpleDateFormat("dd/MM/yyyy").format(Date(it * 1000)) }, ts, u.optString("is_trial") == "1")
}

fun parseM3u(text: String): List<Channel> {
    val l = text.lines().map { it.trim() }
    return l.indices.filter { l[it].startsWith("#EXTINF") && it + 1 < l.size }.map { i ->
        val a = { k: String -> Regex("$k=\"([^\"]*)\"").find(l[i])?.groupValues?.get(1) }
        val u = l[i + 1]
        Channel(l[i].substringAfterLast(','), a("tvg-logo"), a("group-title"), u, if ("/movie/" in u) 1 else if ("/series/" in u) 2 else 0)
    }
}

/** Streams of one kind (0 live, 1 vod, 2 series), grouped by category name. */
suspend fun streams(s: Session, kind: Int, cat: String, path: String): List<Channel> {
    val g = JSONArray(api(s, "&action=get_${cat}_categories")).objs().associate { it.optString("category_id") to it.str("category_name") }
    val sr = kind == 2
    return JSONArray(api(s, "&action=" + if (sr) "get_series" else "get_${cat}_streams")).objs().map {
        val id = it.optString(if (sr) "series_id" else "stream_id")
        Channel(it.optString("name"), it.str(if (sr) "cover" else "stream_icon"), g[it.optString("category_id")],
            "${s.dns}/$path/${s.user}/${s.pass}/$id.${it.optString("container_extension", "ts")}", kind,
            id.takeIf { sr }, added = it.optLong("added"), rating = it.str("rating"))
    }
}

suspend fun loadLive(s: Session) = streams(s, 0, "live", "live")
suspend fun loadMovies(s: Session) = streams(s, 1, "vod", "movie")
suspend fun loadSeries(s: Session) = streams(s, 2, "series", "series")

suspend fun loadEpisodes(s: Session, id: String, logo: String?): List<Channel> {
    val e = JSONObject(api(s, "&action=get_series_info&series_id=$id")).getJSONObject("episodes")
    return e.keys().asSequence().toList().flatMap { k ->
        e.getJSONArray(k).objs().map { Channel(it.optString("title"), logo, "Temporada $k", "${s.dns}/series/${s.user}/${s.pass}/${it.optString("id")}.${it.optString("container_extension")}", 2) }
    }
}

/** Title and description come in base64, as the panel protocol sends them. */
suspend fun loadEpg(s: Session, c: Channel): List<Epg> {
    val b = { o: JSONObject, k: String -> String(Base64.decode(o.optString(k), 0)) }
    return JSONObject(api(s, "&action=get_short_epg&stream_id=" + c.url.substringAfterLast('/').substringBefore('.')))
        .getJSONArray("epg_listings").objs().map { Epg(b(it, "title"), it.optLong("start_timestamp"), it.optLong("stop_timestamp"), b(it, "description")) }
}

fun detectQuality(name: String): String? {
    val w = name.uppercase().split(Regex("[^A-Z0-9]+")).map { it.removeSuffix("P") }
    val i = listOf("4K", "UHD", "FHD", "1080", "HD", "720", "SD").indexOfFirst { it in w }
    return if (i < 0) null else listOf("4K", "FHD", "HD", "SD")[i / 2]
}

fun cacheFile(ctx: Context) = File(ctx.filesDir, "cache.json")

suspend fun saveCache(ctx: Context, list: List<Channel>) = withContext(Dispatchers.IO) {
    cacheFile(ctx).writeText(JSONArray(list.map { with(it) { JSONArray(listOf(name, logo, group, url, kind, seriesId, key, added, rating)) } }).toString())
}

suspend fun loadCache(ctx: Context) = withContext(Dispatchers.IO) {
    val f = cacheFile(ctx)
    val s = { a: JSONArray, i: Int -> if (a.isNull(i)) null else a.getString(i) }
    if (!f.exists()) listOf() else JSONArray(f.readText()).let { l -> (0 until l.length()).map { l.getJSONArray(it) } }
        .map { Channel(it.getString(0), s(it, 1), s(it, 2), it.getString(3), it.getInt(4), s(it, 5), it.getString(6), it.getLong(7), s(it, 8)) }
}
