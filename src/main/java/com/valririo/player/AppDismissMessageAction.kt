package com.valririo.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Only the message's hashCode is stored under "msg_seen", so changed text normally yields another value.
 */
class AppDismissMessageAction(
    private val prefs: SharedPreferences,
    private val message: String,
    private val showMsg: MutableState<String?>,
) : () -> Unit {

    /**
     * Marca a mensagem como vista e a esconde.
     */
    override fun invoke() { prefs.edit().putInt("msg_seen", message.hashCode()).apply(); showMsg.value = null }
}
