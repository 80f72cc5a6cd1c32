/*
 * Function object that hides the account view by setting showAccount to false.
 */
package com.valririo.player

import androidx.compose.runtime.MutableState

class AppCloseAccountAction(
    private val showAccount: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() { showAccount.value = false }
}
