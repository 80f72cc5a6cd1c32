/*
 * Suspending wrapper that calls loadSeries with its Session each time it is invoked.
 */
package com.valririo.player

class AppLoadSeriesTask(private val session: Session) {

    suspend operator fun invoke() = loadSeries(session)
}
