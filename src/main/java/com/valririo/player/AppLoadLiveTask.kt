/*
 * Suspending wrapper that calls loadLive with its Session each time it is invoked.
 */
package com.valririo.player

class AppLoadLiveTask(private val session: Session) {

    suspend operator fun invoke() = loadLive(session)
}
