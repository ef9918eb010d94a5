/*
 * Builds the row for items[index] in a lazy list. It fetches the device, wraps onRequestCast, that
 * device and remoteControlRequested in a RequestCastAction, and passes the action to
 * RemoteDeviceRow as its click.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zero.legalcast.discovery.CastDevice

/**
 * Draws one nearby device row, with a click that requests a cast.
 */
class CastHomeNearbyItem(
    private val items: List<CastDevice>,
    private val onRequestCast: (CastDevice, Boolean) -> Unit,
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
            onClick = remember(onRequestCast, device) {
                RequestCastAction(onRequestCast, device, remoteControlRequested)
            },
        )
    }
}
