/*
 * Keeps the dark-mode flag as Compose state so readers recompose when it changes; initialize
 * applies a saved value only once, and any explicit update blocks later initialization.
 */
package com.zero.legalcast.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ZeroThemeController {
    private var initialized = false

    var darkMode by mutableStateOf(true)
        private set

    fun initialize(savedDarkMode: Boolean) {
        if (initialized) return
        darkMode = savedDarkMode
        initialized = true
    }

    fun updateDarkMode(enabled: Boolean) {
        darkMode = enabled
        initialized = true
    }
}
