/*
 * Immutable record of one DNS, credentials, optional expiry text and timestamp, and trial flag.
 */
package com.valririo.player

class Session(
    val dns: String,
    val user: String,
    val pass: String,
    val expiry: String?,
    val expiryTs: Long?,
    val isTrial: Boolean
)
