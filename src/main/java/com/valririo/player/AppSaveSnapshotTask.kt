/*
 * Suspending wrapper that writes the held Channel snapshot to the cache through saveCache.
 */
package com.valririo.player

import android.content.Context

class AppSaveSnapshotTask(
    private val ctx: Context,
    private val snapshot: List<Channel>
) {

    suspend operator fun invoke() = saveCache(ctx, snapshot)
}
