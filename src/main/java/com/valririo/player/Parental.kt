package com.valririo.player

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Parental/adult PIN + locked categories. PIN vazio = controle OFF (nada é escondido). */
class Parental(private val prefs: SharedPreferences) {
    var pin by mutableStateOf(prefs.getString("pin", "") ?: "")
    /**
     * Copied, because the set returned by getStringSet must not be modified.
     */
    var locked by mutableStateOf(prefs.getStringSet("locked", emptySet())!!.toSet())
    /**
     * Never persisted, so locked groups are hidden again after every restart.
     */
    var unlocked by mutableStateOf(false)

    fun savePin(p: String) { pin = p; prefs.edit().putString("pin", p).apply() }
    fun saveLocked(s: Set<String>) { locked = s; prefs.edit().putStringSet("locked", s).apply() }
    /**
     * Adds or removes one group and persists the whole set.
     */
    fun toggle(g: String) = saveLocked(if (locked.contains(g)) locked - g else locked + g)
    /**
     * Resets the session unlock as well as the PIN and every lock.
     */
    fun clear() { pin = ""; unlocked = false; saveLocked(emptySet()); prefs.edit().remove("pin").apply() }

    /** Auto-locks groups whose name matches adult keywords. */
    fun autoLockAdult(groups: List<String>) {
        val kw = listOf("adult", "xxx", "+18", "18+", "porn", "erotic", "hentai", "playboy", "sexy")
        // Only adds locks. The match is a case-insensitive substring, so "Sexy Hits" is locked.
        saveLocked(locked + groups.filter { g -> kw.any { g.lowercase().contains(it) } })
    }

    /** Esconde o grupo locked até o PIN ser informado nesta sessão. gated por cfg.parental
     *  (se desligado, nada é escondido). */
    fun isHiddenGroup(g: String?): Boolean = AppState.cfg.parental && pin.isNotEmpty() && !unlocked && g != null && locked.contains(g)
}
