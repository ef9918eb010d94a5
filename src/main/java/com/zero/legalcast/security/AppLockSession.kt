package com.zero.legalcast.security

internal object AppLockSession {
    /**
     * Volatile so every thread sees the flag as soon as unlock sets it.
     */
    @Volatile
    var unlocked: Boolean = false
}
