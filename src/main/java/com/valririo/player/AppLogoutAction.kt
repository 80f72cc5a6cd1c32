/*
 * Function object that hides the account view, then passes every held preference, context and
 * state object to logout.
 */
package com.valririo.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class AppLogoutAction(
    private val showAccount: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val ctx: Context,
    private val ui: UiState,
    private val parental: Parental,
    private val user: MutableState<String>,
    private val pass: MutableState<String>,
    private val session: MutableState<Session?>,
    private val live: MutableState<List<Channel>>,
    private val movies: MutableState<List<Channel>>,
    private val series: MutableState<List<Channel>>,
    private val expiry: MutableState<String>,
    private val expiryTs: MutableState<Long>,
    private val isTrial: MutableState<Boolean>,
    private val progress: MutableState<List<Progress>>,
    private val loggedIn: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val onHome: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Fecha a conta e encerra a sessão.
     */
    override fun invoke() {
        // The account view is closed before logout runs, so it is already hidden whatever logout
        // then does.
        showAccount.value = false

        // The seventeen remaining constructor values go to logout in their declaration order, so
        // both lists must be kept in step if either changes.
        logout(prefs, ctx, ui, parental, user, pass, session, live, movies, series, expiry, expiryTs, isTrial, progress, loggedIn, error, onHome)
    }
}
