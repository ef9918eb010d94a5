/*
 * Hosts the Compose settings screen. It seeds the shared theme controller from the stored
 * dark-mode flag before setting content, so the first composition already uses it. Screen
 * callbacks change and persist the theme, open the system accessibility settings, or finish the
 * activity.
 */
package com.zero.legalcast.settings

import android.content.Intent
import android.os.Bundle
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.zero.legalcast.security.AppSecurity
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.ZeroThemeController

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = CastPreferences(this)
        ZeroThemeController.initialize(preferences.darkModeEnabled)
        setContent {
            ZeroTheme(darkTheme = ZeroThemeController.darkMode) {
                SettingsScreen(
                    preferences = preferences,
                    security = AppSecurity(this),
                    darkMode = ZeroThemeController.darkMode,
                    onDarkModeChanged = { enabled ->
                        ZeroThemeController.updateDarkMode(enabled)
                        preferences.darkModeEnabled = enabled
                    },
                    onOpenAccessibility = { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                    onBack = { finish() }
                )
            }
        }
    }
}
