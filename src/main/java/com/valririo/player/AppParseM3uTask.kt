package com.valririo.player

/**
 * Download runs first; if it throws, parseM3u never runs.
 */
class AppParseM3uTask(private val session: Session) {

    /**
     * Baixa e interpreta a lista M3U da sessão.
     */
    suspend operator fun invoke() = parseM3u(download(m3uUrl(session)))
}
