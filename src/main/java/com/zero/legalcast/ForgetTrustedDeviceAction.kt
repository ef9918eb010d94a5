/*
 * No-argument action that passes the captured trusted device's String id to the forget callback.
 */
package com.zero.legalcast

import com.zero.legalcast.signaling.TrustedDevice

internal class ForgetTrustedDeviceAction(
	private val onForgetDevice: (String) -> Unit,
	private val device: TrustedDevice
) : Function0<Unit> {
	override fun invoke() {
		onForgetDevice(device.id)
	}

}
