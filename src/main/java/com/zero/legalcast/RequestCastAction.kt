/*
 * No-argument action that sends a cast request for the captured device.
 */
package com.zero.legalcast

import androidx.compose.runtime.MutableState
import com.zero.legalcast.discovery.CastDevice

internal class RequestCastAction(
	private val onRequestCast: (CastDevice, Boolean) -> Unit,
	private val device: CastDevice,
	private val remoteControlRequested: MutableState<Boolean>
) : Function0<Unit> {
	override fun invoke() {
		// The shared toggle is read when the action runs, not when it is built, so later changes
		// count.
		onRequestCast(device, remoteControlRequested.value)
	}

}
