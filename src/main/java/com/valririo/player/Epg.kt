/*
 * Holds one guide entry: a title, a description, and start and end times.
 */
package com.valririo.player

class Epg(
    val title: String,
    val start: Long,
    val end: Long,
    val desc: String
)
