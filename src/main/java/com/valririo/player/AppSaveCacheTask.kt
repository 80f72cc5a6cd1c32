package com.valririo.player

import android.content.Context

/**
 * Every invoke saves the same list given at construction.
 */
class AppSaveCacheTask(
    private val ctx: Context,
    private val list: List<Channel>,
) {

    /**
     * Persiste a listagem carregada no cache.
     */
    suspend operator fun invoke() = saveCache(ctx, list)
}
