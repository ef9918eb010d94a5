/*
 * Renders items[index] as a RemoteDeviceRow. Its click is a RemoteRequestCastAction built from
 * onRequestRemoteCast, that device and the shared remoteControlRequested state.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zero.legalcast.discovery.CastDevice

class CastHomeRemoteItem(
    private val items: List<CastDevice>,
    private val onRequestRemoteCast: (CastDevice, Boolean) -> Unit,
    private val remoteControlRequested: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val device = items[index]
        RemoteDeviceRow(
            device = device,
            onClick = remember(onRequestRemoteCast, device) {
                RemoteRequestCastAction(onRequestRemoteCast, device, remoteControlRequested)
            },
        )
    }
}
