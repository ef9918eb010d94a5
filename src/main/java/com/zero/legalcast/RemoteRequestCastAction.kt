/*
 * No-argument action that sends a remote cast request for the captured device.
 */
package com.zero.legalcast

import androidx.compose.runtime.MutableState
import com.zero.legalcast.discovery.CastDevice

internal class RemoteRequestCastAction(
	private val onRequestRemoteCast: (CastDevice, Boolean) -> Unit,
	private val device: CastDevice,
	private val remoteControlRequested: MutableState<Boolean>
) : Function0<Unit> {
	override fun invoke() {
		// Reads the shared toggle at invoke time, so the latest remote-control choice is sent.
		onRequestRemoteCast(device, remoteControlRequested.value)
	}

}
