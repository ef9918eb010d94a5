/*
 * Shows the owner PIN change block as a lazy list item inside a titled SettingSection.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zero.legalcast.security.AppSecurity

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.OwnerPinItem(
    security: AppSecurity,
    currentPin: MutableState<String>,
    newPin: MutableState<String>,
    message: MutableState<String>,
) {
    // PinSection's result is itself invoked with this, the receiver of SettingSection's content
    // lambda.
    SettingSection("Change owner PIN") { PinSection(security, currentPin, newPin, message)(this) }
}
