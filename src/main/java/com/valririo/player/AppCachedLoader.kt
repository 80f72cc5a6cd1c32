/*
 * Wraps a Context so that invoking the object suspends on loadCache(ctx).
 */
package com.valririo.player

import android.content.Context

class AppCachedLoader(private val ctx: Context) {

    suspend operator fun invoke() = loadCache(ctx)
}
