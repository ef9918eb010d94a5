/*
 * Renders items[index] as a SavedDeviceRow labelled with its name and address. Its forget action
 * calls onForgetRemoteDevice through ForgetRemoteCastDeviceAction.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zero.legalcast.discovery.CastDevice

class CastHomeSavedItem(
    private val items: List<CastDevice>,
    private val onForgetRemoteDevice: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val device = items[index]
        val name = "${device.name} (${device.address})"
        SavedDeviceRow(
            name = name,
            onForget = remember(onForgetRemoteDevice, device) {
                ForgetRemoteCastDeviceAction(onForgetRemoteDevice, device)
            },
        )
    }
}
