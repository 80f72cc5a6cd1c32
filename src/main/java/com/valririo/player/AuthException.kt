package com.valririo.player

/** The panel explicitly rejected auth, as distinct from a transient network failure. */
class AuthException(msg: String) : Exception(msg)
