package com.valririo.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Process-wide live state: remote config + the chosen server (menu DNS). */
object AppState {
    /**
     * Compose state, so replacing cfg recomposes every reader; it starts with AppCfg defaults.
     */
    var cfg: AppCfg by mutableStateOf(AppCfg())
    var server: ServerCfg? by mutableStateOf(null)
}
