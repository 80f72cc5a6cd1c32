/*
 * Bundles DNS candidates with a nullable message, trial URL and whatsapp contact.
 */
package com.valririo.player

class RemoteCfg(
    val dns: List<String>,
    val message: String?,
    val trialUrl: String?,
    val whatsapp: String?
)
