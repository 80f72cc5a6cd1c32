package com.valririo.player

/**
 * Fixed values; AppCfg.appName falls back to APP_NAME when the panel omits it.
 */
object Config {
    val APP_NAME = "Stream Box"

    /** URL do remote config (config.php). */
    val CONFIG_URL = "https://panel.example/painel/config.php"

    val TRIAL_URL = ""
    val WHATSAPP = ""

    /** Candidatos DNS de fallback. */
    val FALLBACK_DNS = "http://dns1.example,http://dns2.example,http://dns3.example,http://dns4.example,http://dns5.example".split(",").map { it.trim() }.filter { it.isNotEmpty() }
}
