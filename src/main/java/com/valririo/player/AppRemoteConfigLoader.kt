/*
 * Suspending wrapper that makes the same fetchConfig(prefs, true) call as AppFetchConfigTask.
 */
package com.valririo.player

import android.content.SharedPreferences

class AppRemoteConfigLoader(private val prefs: SharedPreferences) {

    suspend operator fun invoke() = fetchConfig(prefs, true)
}
