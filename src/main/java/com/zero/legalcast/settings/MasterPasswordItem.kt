/*
 * Wraps MasterPasswordSection in a SettingSection titled for changing the master password, handing
 * the security object, the PIN and new-password states, and the message state through unchanged.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zero.legalcast.security.AppSecurity

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.MasterPasswordItem(
    security: AppSecurity,
    masterPin: MutableState<String>,
    newMaster: MutableState<String>,
    message: MutableState<String>,
) {
    SettingSection("Change master password") { MasterPasswordSection(security, masterPin, newMaster, message) }
}
