/*
 * Immutable holder pairing a server name with its DNS entries, logo URL and banner URL.
 */
package com.valririo.player

class ServerCfg(
    val name: String,
    val dns: List<String>,
    val logoUrl: String,
    val bannerUrl: String
)
