package com.valririo.player

/** Remote app config.
 *  All fields are optional: a panel that doesn't send a key keeps the
 *  default below. */
class AppCfg(
    val servers: List<ServerCfg> = emptyList(),
    val qrUrl: String = "",
    val qrText: String = "",
    val appName: String = Config.APP_NAME,
    val color: Int? = null,          // ARGB from panel, null = default
    val logoUrl: String = "",        // optional logo image url
    val bgUrl: String = "",          // optional full-screen background image
    val loginText: String = "",      // optional banner text on login screen
    val banner: String = "",         // optional banner text on server picker
    val epg: Boolean = true,
    val parental: Boolean = true,
    val dnsOption: Boolean = true,
    val cont: Boolean = true,
    val defaultDns: Int = 0,
    val defaultSort: Int = 1,
    val maintOn: Boolean = false,    // maintenance mode
    val maintText: String = "",
    val minVersion: Long = 0,        // forced-update threshold
    val updUrl: String = "",
    val updText: String = ""
)
