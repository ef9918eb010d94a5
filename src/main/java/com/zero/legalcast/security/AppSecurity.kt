/*
 * Keeps an owner PIN and a recovery master password as salted SHA-256 hashes in private
 * SharedPreferences, and counts failed attempts toward a timed lockout. configure writes one
 * random salt that both hashes share; every later check rehashes the input with that salt and
 * compares it through secureEquals. verifyPin and resetPin share one failure counter and one
 * lock-until time, so wrong PINs and wrong master passwords add up together, and a success clears
 * both. Writes use apply, so a later read in the same process already sees them even before they
 * reach disk.
 */
package com.zero.legalcast.security

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class AppSecurity(context: Context) {
    private val prefs = context.getSharedPreferences("zero_security", Context.MODE_PRIVATE)

    /**
     * Both hashes must be present; the salt is not checked here, but without it every verify
     * returns false.
     */
    fun isConfigured(): Boolean =
        prefs.contains(KEY_PIN_HASH) && prefs.contains(KEY_MASTER_HASH)

    /**
     * Calling this again replaces the salt and both hashes, so no earlier PIN or password matches
     * any more, and it starts with no failures and no lockout.
     */
    fun configure(pin: String, masterPassword: String) {
        val saltBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val salt = Base64.getEncoder().encodeToString(saltBytes)
        prefs.edit()
            .putString(KEY_CREDENTIAL_SALT, salt)
            .putString(KEY_PIN_HASH, hash(salt, pin))
            .putString(KEY_MASTER_HASH, hash(salt, masterPassword))
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .putLong(KEY_LOCKED_UNTIL, 0L)
            .apply()
    }

    fun verifyPin(pin: String): VerificationResult {
        val now = System.currentTimeMillis()
        val lockedUntil = prefs.getLong(KEY_LOCKED_UNTIL, 0L)
        // The lockout is checked before the PIN, so while it runs even the right PIN gets Locked
        // with the time left.
        if (lockedUntil > now) return VerificationResult.Locked(lockedUntil - now)

        if (secureEquals(KEY_PIN_HASH, pin)) {
            clearFailures()
            return VerificationResult.Success
        }

        // With MAX_ATTEMPTS 5, failures one to four return Invalid(4) down to Invalid(1); the
        // fifth resets the counter to 0 and returns the full 30_000 ms window.
        val attempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
        if (attempts >= MAX_ATTEMPTS) {
            // Too many failures: start a lockout window and reset the counter.
            prefs.edit()
                .putInt(KEY_FAILED_ATTEMPTS, 0)
                .putLong(KEY_LOCKED_UNTIL, now + LOCKOUT_MILLIS)
                .apply()
            return VerificationResult.Locked(LOCKOUT_MILLIS)
        }

        prefs.edit().putInt(KEY_FAILED_ATTEMPTS, attempts).apply()
        return VerificationResult.Invalid(MAX_ATTEMPTS - attempts)
    }

    fun resetPin(masterPassword: String, newPin: String): Boolean {
        // Wrong master passwords count toward the PIN's lockout, and the lockout holds here too.
        val now = System.currentTimeMillis()
        if (lockoutRemainingMs() > 0) return false
        if (!secureEquals(KEY_MASTER_HASH, masterPassword)) {
            val attempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
            prefs.edit()
                .putInt(KEY_FAILED_ATTEMPTS, if (attempts >= MAX_ATTEMPTS) 0 else attempts)
                .putLong(KEY_LOCKED_UNTIL, if (attempts >= MAX_ATTEMPTS) now + LOCKOUT_MILLIS else 0L)
                .apply()
            return false
        }
        val salt = prefs.getString(KEY_CREDENTIAL_SALT, null) ?: return false
        // Only the PIN hash changes; the salt and master hash stay, so the same master password
        // still works next time.
        prefs.edit().putString(KEY_PIN_HASH, hash(salt, newPin)).apply()
        clearFailures()
        return true
    }

    // What is left of the lockout, 0 when none runs; the reset form tells it apart from a wrong
    // password.
    fun lockoutRemainingMs(): Long =
        (prefs.getLong(KEY_LOCKED_UNTIL, 0L) - System.currentTimeMillis()).coerceAtLeast(0L)

    fun changePin(currentPin: String, newPin: String): Boolean {
        if (!secureEquals(KEY_PIN_HASH, currentPin)) return false
        val salt = prefs.getString(KEY_CREDENTIAL_SALT, null) ?: return false
        prefs.edit().putString(KEY_PIN_HASH, hash(salt, newPin)).apply()
        clearFailures()
        return true
    }

    /**
     * The PIN authorises this, not the old master password, and the existing salt is reused.
     */
    fun changeMasterPassword(pin: String, newMasterPassword: String): Boolean {
        if (!secureEquals(KEY_PIN_HASH, pin)) return false
        val salt = prefs.getString(KEY_CREDENTIAL_SALT, null) ?: return false
        prefs.edit().putString(KEY_MASTER_HASH, hash(salt, newMasterPassword)).apply()
        return true
    }

    // Constant-time comparison of the stored hash with the hash of the given value.
    private fun secureEquals(key: String, value: String): Boolean {
        // A missing salt or stored hash counts as no match, so unconfigured storage never
        // verifies.
        val salt = prefs.getString(KEY_CREDENTIAL_SALT, null) ?: return false
        val stored = prefs.getString(key, null) ?: return false
        return MessageDigest.isEqual(
            stored.toByteArray(Charsets.UTF_8),
            hash(salt, value).toByteArray(Charsets.UTF_8)
        )
    }

    private fun hash(salt: String, value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Salt and value are joined with a colon before hashing, and the 32-byte digest becomes a
        // 44-character Base64 string.
        val bytes = digest.digest("$salt:$value".toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(bytes)
    }

    private fun clearFailures() {
        prefs.edit()
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .putLong(KEY_LOCKED_UNTIL, 0L)
            .apply()
    }

    /**
     * Locked carries milliseconds; UnlockScreen turns them into whole seconds.
     */
    sealed interface VerificationResult {
        data object Success : VerificationResult
        data class Invalid(val attemptsRemaining: Int) : VerificationResult
        data class Locked(val remainingMs: Long) : VerificationResult
    }

    private companion object {
        const val KEY_CREDENTIAL_SALT = "credential_salt"
        const val KEY_PIN_HASH = "pin_hash"
        const val KEY_MASTER_HASH = "master_hash"
        const val KEY_FAILED_ATTEMPTS = "failed_attempts"
        const val KEY_LOCKED_UNTIL = "locked_until"
        const val MAX_ATTEMPTS = 5
        const val LOCKOUT_MILLIS = 30_000L
    }
}
