/*
 * Describes one playable list entry; key defaults to the url, and quality is derived once from the
 * name by detectQuality at construction.
 */
package com.valririo.player

data class Channel(
    val name: String,
    val logo: String?,
    val group: String?,
    val url: String,
    val kind: Int = 0,
    val seriesId: String? = null,
    val key: String = url,
    val added: Long = 0L,
    val rating: String? = null
) {
    // Resolução inferida do nome.
    val quality: String? = detectQuality(name)
}
