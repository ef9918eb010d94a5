package com.zero.legalcast.security

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zero.legalcast.MainActivity
import com.zero.legalcast.ZeroAppRole
import com.zero.legalcast.keepalive.QuickCastListenerService
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.ZeroThemeController

class LockActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts the listener before the lock check, so it runs even while the app stays locked.
        if (ZeroAppRole.canReceive) QuickCastListenerService.start(this)
        val security = AppSecurity(this)
        // Once this process has unlocked, later launches skip the PIN screen until the flag is
        // reset.
        if (AppLockSession.unlocked) {
            openApp()
            return
        }

        // The theme is set up only when a lock or setup screen will be shown.
        ZeroThemeController.initialize(CastPreferences(this).darkModeEnabled)
        setContent {
            ZeroTheme(darkTheme = ZeroThemeController.darkMode) {
                if (security.isConfigured()) {
                    UnlockScreen(security = security, onUnlocked = ::openApp)
                } else {
                    // The first run asks for a new PIN and master password, stores them, then
                    // opens the app without asking for them again.
                    SetupScreen { pin, master ->
                        security.configure(pin, master)
                        openApp()
                    }
                }
            }
        }
    }

    private fun openApp() {
        // The flag is set before finishing, so returning here opens the main screen directly.
        AppLockSession.unlocked = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
