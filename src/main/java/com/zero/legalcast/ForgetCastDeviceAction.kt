/*
 * No-argument action that passes the captured cast device's id to the forget callback.
 */
package com.zero.legalcast

import com.zero.legalcast.discovery.CastDevice

internal class ForgetCastDeviceAction(
	private val onForgetDevice: (String) -> Unit,
	private val device: CastDevice
) : Function0<Unit> {
	override fun invoke() {
		onForgetDevice(device.id)
	}

}
