/*
 * No-argument action that forwards the captured remote cast device's id to the remote forget
 * callback.
 */
package com.zero.legalcast

import com.zero.legalcast.discovery.CastDevice

internal class ForgetRemoteCastDeviceAction(
	private val onForgetRemoteDevice: (String) -> Unit,
	private val device: CastDevice
) : Function0<Unit> {
	override fun invoke() {
		onForgetRemoteDevice(device.id)
	}

}
