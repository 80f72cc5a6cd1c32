/*
 * Pairs a channel with a playback position and its duration.
 */
package com.valririo.player

class Progress(
    val ch: Channel,
    val pos: Long,
    val dur: Long
)
