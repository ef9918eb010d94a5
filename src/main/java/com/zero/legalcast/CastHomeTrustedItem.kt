/*
 * Renders items[index], a TrustedDevice, as a SavedDeviceRow that shows only its name.
 * ForgetTrustedDeviceAction wraps onForgetDevice as the row's forget action.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zero.legalcast.signaling.TrustedDevice

class CastHomeTrustedItem(
    private val items: List<TrustedDevice>,
    private val onForgetDevice: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val device = items[index]
        SavedDeviceRow(
            name = device.name,
            onForget = remember(onForgetDevice, device) {
                ForgetTrustedDeviceAction(onForgetDevice, device)
            },
        )
    }
}
