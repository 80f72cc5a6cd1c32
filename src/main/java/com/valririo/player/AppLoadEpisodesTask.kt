/*
 * Suspending wrapper that passes the session, the id and the channel's logo to loadEpisodes.
 */
package com.valririo.player

class AppLoadEpisodesTask(
    private val session: Session,
    private val id: String,
    private val channel: Channel,
) {

    suspend operator fun invoke() = loadEpisodes(session, id, channel.logo)
}
