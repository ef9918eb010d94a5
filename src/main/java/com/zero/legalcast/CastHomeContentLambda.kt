package com.zero.legalcast

import androidx.compose.runtime.Composable
import com.zero.legalcast.discovery.CastDevice

// Re-runs the cast home screen content with the captured arguments on recomposition.
internal class CastHomeContentLambda(
	private val canRequest: Boolean,
	private val myRemoteUid: String,
	private val isServiceRunning: Boolean,
	private val isPremium: Boolean,
	private val devices: List<*>,
	private val remoteDevices: List<*>,
	private val trustedDevices: List<*>,
	private val appAvailabilityMessage: String,
	private val searchUid: String,
	private val statusText: String,
	private val deviceName: String,
	private val isRemoteControl: Boolean,
	private val isRemoteConnected: Boolean,
	private val onOpenSettings: () -> Unit,
	private val onCopyUid: () -> Unit,
	private val onSearchUidChange: (String) -> Unit,
	private val onSearchRemoteUid: () -> Unit,
	private val onStartService: () -> Unit,
	private val onRequestCastDevice: (CastDevice, Boolean) -> Unit,
	private val onRequestRemoteCastDevice: (CastDevice, Boolean) -> Unit,
	private val onSelectDevice: (String) -> Unit,
	private val onForgetDevice: (String) -> Unit,
	private val onStopService: () -> Unit,
	private val onRefresh: () -> Unit
) {
	/**
	 * Holds only plain values and callbacks. New screen state reaches this content only through a
	 * new instance built with the new arguments.
	 */
	@Composable
	operator fun invoke() {
		// Argument order differs from CastHomeListLambda's and must follow castHomeScreenContent's
		// signature. Several Boolean and String parameters sit next to each other, so a swap would
		// still compile.
		castHomeScreenContent(canRequest, myRemoteUid, isServiceRunning, isPremium, devices, remoteDevices, trustedDevices, appAvailabilityMessage, searchUid, statusText, deviceName, isRemoteControl, isRemoteConnected, onOpenSettings, onCopyUid, onSearchUidChange, onSearchRemoteUid, onStartService, onRequestCastDevice, onRequestRemoteCastDevice, onSelectDevice, onForgetDevice, onStopService, onRefresh)
	}

}
