/*
 * Opening screen that holds the app behind the PIN kept by AppSecurity. On create it may start the
 * listener service, then goes straight to MainActivity when the in-memory AppLockSession flag is
 * already set. Otherwise it shows a setup form when no credentials exist, or an unlock form that
 * can switch to a PIN reset using the master password. Every successful path ends in openApp,
 * which sets the flag, launches MainActivity and finishes, so later launches in the same process
 * skip the PIN. The composables keep form text in remembered state and call AppSecurity only from
 * button clicks.
 */
package com.zero.legalcast.security

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zero.legalcast.MainActivity
import com.zero.legalcast.ZeroAppRole
import com.zero.legalcast.keepalive.QuickCastListenerService
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.ui.GlowPanel
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.ZeroThemeController
import com.zero.legalcast.ui.zeroBackground

class LockActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Placed before the unlock check, so the service start happens both on the direct-open
        // path and on the locked path.
        if (ZeroAppRole.canReceive) QuickCastListenerService.start(this)
        val security = AppSecurity(this)
        // The flag lives only in memory and starts false, so a fresh process always shows the lock
        // first.
        if (AppLockSession.unlocked) {
            openApp()
            return
        }

        // The theme is set up only on the locked path, because the unlocked path has already left
        // for MainActivity.
        ZeroThemeController.initialize(CastPreferences(this).darkModeEnabled)
        setContent {
            ZeroTheme(darkTheme = ZeroThemeController.darkMode) {
                // The setup path does not switch to UnlockScreen afterwards; it leaves through
                // openApp.
                if (security.isConfigured()) {
                    UnlockScreen(security = security, onUnlocked = ::openApp)
                } else {
                    SetupScreen { pin, master ->
                        security.configure(pin, master)
                        openApp()
                    }
                }
            }
        }
    }

    /**
     * finish takes the lock screen off the back stack, so Back from MainActivity does not return
     * to it.
     */
    private fun openApp() {
        AppLockSession.unlocked = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}

@Composable
private fun SetupScreen(onSetup: (String, String) -> Unit) {
    // remember keeps these values across recomposition but not across a configuration change that
    // recreates the activity.
    var pin by remember { mutableStateOf("") }; var confirmPin by remember { mutableStateOf("") }; var master by remember { mutableStateOf("") }; var error by remember { mutableStateOf("") }
    SecurityLayout("Secure Zero") {
        Text("Create an owner PIN and a recovery master password.")
        SecretField("PIN", pin, { pin = it }, true)
        SecretField("Confirm PIN", confirmPin, { confirmPin = it }, true)
        SecretField("Master password", master, { master = it })
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        // Checks run in order and only the first failure shows; "123" typed twice reports length,
        // not mismatch. With SecretField's limit, a PIN is 4 to 12 digits.
        Button(onClick = {
            error = when {
                pin.length < 4 -> "PIN must contain at least 4 digits."
                pin != confirmPin -> "PINs do not match."
                master.length < 8 -> "Master password must contain at least 8 characters."
                else -> ""
            }
            if (error.isBlank()) onSetup(pin, master)
        }, modifier = Modifier.fillMaxWidth()) { Text("Create secure owner access") }
    }
}

@Composable
private fun UnlockScreen(security: AppSecurity, onUnlocked: () -> Unit) {
    // Both forms live in this one composable; switching modes keeps what was typed in each field.
    var recoveryMode by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var master by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }

    SecurityLayout(if (recoveryMode) "Reset PIN" else "Unlock Zero") {
        if (!recoveryMode) {
            SecretField("Owner PIN", pin, { pin = it }, true)
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
            Button(onClick = {
                message = when (val result = security.verifyPin(pin)) {
                    AppSecurity.VerificationResult.Success -> { onUnlocked(); "" }
                    is AppSecurity.VerificationResult.Invalid -> "Incorrect PIN. ${result.attemptsRemaining} attempts remaining."
                    is AppSecurity.VerificationResult.Locked -> "Too many attempts. Try again in ${(result.remainingMs / 1000).coerceAtLeast(1)} seconds."
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Unlock") }
            OutlinedButton(onClick = { recoveryMode = true; message = "" }, modifier = Modifier.fillMaxWidth()) { Text("Reset PIN with master password") }
        } else {
            SecretField("Master password", master, { master = it })
            SecretField("New PIN", newPin, { newPin = it }, true)
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
            Button(onClick = {
                message = when {
                    // The length check comes first, so a too-short PIN returns before resetPin and
                    // adds no failure.
                    newPin.length < 4 -> "New PIN must contain at least 4 digits."
                    // After a reset the PIN field is filled with the new PIN, but the user still
                    // taps Unlock, which goes through verifyPin.
                    security.resetPin(master, newPin) -> { pin = newPin; recoveryMode = false; "PIN reset. Unlock with your new PIN." }
                    // While the lockout runs, resetPin refuses even the right password.
                    else -> security.lockoutRemainingMs().let { if (it > 0) "Too many attempts. Try again in ${(it / 1000).coerceAtLeast(1)} seconds." else "Incorrect master password." }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Reset PIN") }
            // Only the message is cleared; the master password and new PIN fields keep their text.
            OutlinedButton(onClick = { recoveryMode = false; message = "" }, modifier = Modifier.fillMaxWidth()) { Text("Back to unlock") }
        }
    }
}

/**
 * Content is centred vertically in a full-screen column inside the safe drawing area, under a
 * fixed header and the given title.
 */
@Composable private fun SecurityLayout(title: String, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().zeroBackground(MaterialTheme.colorScheme.background).safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        GlowPanel(Modifier.fillMaxWidth(), MaterialTheme.colorScheme.primary) {
            Text("ZERO / OWNER ACCESS", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            Text(title, style = MaterialTheme.typography.headlineMedium)
            content()
        }
    }
}

// Numeric fields keep only digits, at most 12 of them.
@Composable private fun SecretField(label: String, value: String, onValueChange: (String) -> Unit, numeric: Boolean = false) = OutlinedTextField(value, { next -> onValueChange(if (numeric) next.filter(Char::isDigit).take(12) else next) }, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.NumberPassword else KeyboardType.Password))
