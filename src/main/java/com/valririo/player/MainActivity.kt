/*
 * Prepares the single activity before anything is drawn. Stored preferences are read synchronously
 * and applied, and the DNS mode is set. The window then switches to edge-to-edge with the system
 * bars hidden. Finally the Compose root is shown.
 */
package com.valririo.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preferences lidas síncronas, prontas antes da 1ª composição.
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        prefs.applyCfg()
        // A stored dns_mode wins; otherwise the config's defaultDns is used, read only after
        // applyCfg has run.
        AppDns.setMode(prefs.getInt("dns_mode", AppState.cfg.defaultDns))
        // fullscreen: esconde barra de status + navegação (restaura com leve gesto)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val c = WindowInsetsControllerCompat(window, window.decorView)
        // Hidden bars come back briefly on an edge swipe, then hide again by themselves.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.systemBars())
        setContent { AppRoot() }
    }
}
