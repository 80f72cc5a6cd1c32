/*
 * Suspending wrapper that calls fetchConfig with the held prefs and true.
 */
package com.valririo.player

import android.content.SharedPreferences

class AppFetchConfigTask(private val prefs: SharedPreferences) {

    suspend operator fun invoke() = fetchConfig(prefs, true)
}
