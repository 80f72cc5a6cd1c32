/*
 * Suspending wrapper that calls loadMovies with its Session each time it is invoked.
 */
package com.valririo.player

class AppLoadMoviesTask(private val session: Session) {

    suspend operator fun invoke() = loadMovies(session)
}
