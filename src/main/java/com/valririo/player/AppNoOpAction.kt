/*
 * Function object whose invocation does nothing, for places that need a () -> Unit.
 */
package com.valririo.player

class AppNoOpAction : () -> Unit {

    /**
     * Ação vazia.
     */
    override fun invoke() = Unit
}
