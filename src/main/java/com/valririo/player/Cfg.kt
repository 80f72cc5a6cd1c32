package com.valririo.player

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
fun JSONArray?.strs() = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
fun JSONObject.str(k: String): String? = if (isNull(k)) null else getString(k)

/** Config JSON stored under "cfg" as AppState.cfg; a missing key keeps AppCfg's default. */
fun SharedPreferences.applyCfg() {
    val j = JSONObject(getString("cfg", null) ?: return)
    val d = AppCfg()
    AppState.cfg = AppCfg(
        j.optJSONArray("servers")?.objs()?.map { ServerCfg(it.optString("name"), it.optJSONArray("dns").strs(), it.optString("logoUrl"), it.optString("bannerUrl")) } ?: d.servers,
        j.optString("qrUrl", d.qrUrl), j.optString("qrText", d.qrText), j.optString("appName", d.appName),
        if (j.has("color")) j.getLong("color").toInt() else d.color,
        j.optString("logoUrl", d.logoUrl), j.optString("bgUrl", d.bgUrl), j.optString("loginText", d.loginText), j.optString("banner", d.banner),
        j.optBoolean("epg", d.epg), j.optBoolean("parental", d.parental), j.optBoolean("dnsOption", d.dnsOption), j.optBoolean("cont", d.cont),
        j.optInt("defaultDns", d.defaultDns), j.optInt("defaultSort", d.defaultSort), j.optBoolean("maintOn", d.maintOn), j.optString("maintText", d.maintText),
        j.optLong("minVersion", d.minVersion), j.optString("updUrl", d.updUrl), j.optString("updText", d.updText)
    )
}

/** Downloads the config ("cfg_url" setting, else Config.CONFIG_URL) and stores it; a failure throws and keeps the stored one. */
suspend fun fetchConfig(prefs: SharedPreferences, apply: Boolean): RemoteCfg {
    val t = download(prefs.getString("cfg_url", null) ?: Config.CONFIG_URL)
    val j = JSONObject(t)
    prefs.edit().putString("cfg", t).apply()
    if (apply) prefs.applyCfg()
    return RemoteCfg(j.optJSONArray("dns").strs().ifEmpty { Config.FALLBACK_DNS }, j.str("message"),
        j.optString("trialUrl", Config.TRIAL_URL), j.optString("whatsapp", Config.WHATSAPP))
}

/** DNS mode: 0 tries every host in order, n only the n-th. */
object AppDns {
    var chosen by mutableStateOf(0)
    var remote: List<String>? = null
    fun setMode(m: Int) { chosen = m }
    fun all() = AppState.server?.dns ?: remote ?: Config.FALLBACK_DNS

    /** Next host on a network failure; the panel's AuthException stops at once. */
    suspend fun <T> tryHosts(f: suspend (String) -> T): T {
        var err: Exception = IOException("Sem DNS")
        for (h in all().let { if (chosen in 1..it.size) listOf(it[chosen - 1]) else it })
            try { return f(h) } catch (e: AuthException) { throw e } catch (e: Exception) { err = e }
        throw err
    }
}
