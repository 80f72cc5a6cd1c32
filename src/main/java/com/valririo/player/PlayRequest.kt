/*
 * Asks the player to start at index within list, from startPos.
 */
package com.valririo.player

class PlayRequest(
    val list: List<Channel>,
    val index: Int,
    val startPos: Long
)
