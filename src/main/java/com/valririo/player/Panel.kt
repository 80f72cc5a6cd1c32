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

suspend fun download(url: String): String = withContext(Dispatchers.IO) {
    val c = URL(url).openConnection()
    c.connectTimeout = 8000
    c.readTimeout = 20000
    c.getInputStream().use { it.readBytes().decodeToString() }
}

suspend fun api(s: Session, q: String) = download("${s.dns}/player_api.php?username=${s.user}&password=${s.pass}$q")

fun m3uUrl(s: Session) = "${s.dns}/get.php?username=${s.user}&password=${s.pass}&type=m3u_plus&output=ts"

/** Logs in over AppDns's hosts; auth other than 1 is the panel's refusal. */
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

private suspend fun streams(s: Session, kind: Int, cat: String, path: String): List<Channel> {
    val g = JSONArray(api(s, "&action=get_${cat}_categories")).objs().associate { it.optString("category_id") to it.str("category_name") }
    return JSONArray(api(s, "&action=" + if (kind == 2) "get_series" else "get_${cat}_streams")).objs().map {
        val id = it.optString(if (kind == 2) "series_id" else "stream_id")
        Channel(it.optString("name"), it.str(if (kind == 2) "cover" else "stream_icon"), g[it.optString("category_id")],
            "${s.dns}/$path/${s.user}/${s.pass}/$id.${it.optString("container_extension", "ts")}", kind,
            if (kind == 2) id else null, added = it.optLong("added"), rating = it.str("rating"))
    }
}

suspend fun loadLive(s: Session) = streams(s, 0, "live", "live")
suspend fun loadMovies(s: Session) = streams(s, 1, "vod", "movie")
suspend fun loadSeries(s: Session) = streams(s, 2, "series", "series")

/** Episodes by season; each gets the series logo. */
suspend fun loadEpisodes(s: Session, id: String, logo: String?): List<Channel> {
    val e = JSONObject(api(s, "&action=get_series_info&series_id=$id")).getJSONObject("episodes")
    return e.keys().asSequence().toList().flatMap { k ->
        e.getJSONArray(k).objs().map { Channel(it.optString("title"), logo, "Temporada $k", "${s.dns}/series/${s.user}/${s.pass}/${it.optString("id")}.${it.optString("container_extension", "mp4")}", 2) }
    }
}

/** Short EPG of a live channel; the panel sends title and description in base64. */
suspend fun loadEpg(s: Session, c: Channel): List<Epg> {
    val b = { t: String -> String(Base64.decode(t, Base64.DEFAULT)) }
    return JSONObject(api(s, "&action=get_short_epg&stream_id=" + c.url.substringAfterLast('/').substringBefore('.'))).getJSONArray("epg_listings").objs()
        .map { Epg(b(it.optString("title")), it.optLong("start_timestamp"), it.optLong("stop_timestamp"), b(it.optString("description"))) }
}

fun detectQuality(name: String): String? {
    val w = name.uppercase().split(Regex("[^A-Z0-9]+")).map { it.removeSuffix("P") }
    val i = listOf("4K", "UHD", "FHD", "1080", "HD", "720", "SD").indexOfFirst { it in w }
    return if (i < 0) null else listOf("4K", "FHD", "HD", "SD")[i / 2]
}

fun cacheFile(ctx: Context) = File(ctx.filesDir, "cache.json")

suspend fun saveCache(ctx: Context, list: List<Channel>) = withContext(Dispatchers.IO) {
    cacheFile(ctx).writeText(JSONArray(list.map {
        JSONObject().put("name", it.name).put("logo", it.logo).put("group", it.group).put("url", it.url).put("kind", it.kind)
            .put("seriesId", it.seriesId).put("key", it.key).put("added", it.added).put("rating", it.rating)
    }).toString())
}

suspend fun loadCache(ctx: Context) = withContext(Dispatchers.IO) {
    val f = cacheFile(ctx)
    if (!f.exists()) emptyList() else JSONArray(f.readText()).objs().map {
        Channel(it.getString("name"), it.str("logo"), it.str("group"), it.getString("url"), it.getInt("kind"), it.str("seriesId"), it.getString("key"), it.getLong("added"), it.str("rating"))
    }
}
