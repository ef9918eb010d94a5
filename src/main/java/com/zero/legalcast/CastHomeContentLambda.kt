/*
 * Wraps a composable call so the cast home screen can be drawn from one object. The constructor
 * captures every piece of screen state and every user callback, and invoke replays them into
 * castHomeScreenContent. The values are held as fields, so to show changed state a caller builds a
 * new instance with new values.
 */
package com.zero.legalcast

import androidx.compose.runtime.Composable
import com.zero.legalcast.discovery.CastDevice

// Re-runs the cast home screen content with the captured arguments on recomposition.
internal class CastHomeContentLambda(
	private val canRequest: Boolean,
	private val myRemoteUid: String,
	private val isServiceRunning: Boolean,
	private val canReceive: Boolean,
	private val devices: List<*>,
	private val remoteDevices: List<*>,
	private val trustedDevices: List<*>,
	private val appAvailabilityMessage: String,
	private val searchUid: String,
	private val nearbyStatus: String,
	private val remoteStatus: String,
	private val nearbyScanning: Boolean,
	private val remoteBusy: Boolean,
	private val onOpenSettings: () -> Unit,
	private val onCopyUid: () -> Unit,
	private val onSearchUidChange: (String) -> Unit,
	private val onSearchRemoteUid: () -> Unit,
	private val onDiscover: () -> Unit,
	private val onRequestCastDevice: (CastDevice, Boolean) -> Unit,
	private val onRequestRemoteCastDevice: (CastDevice, Boolean) -> Unit,
	private val onForgetTrustedRemoteDevice: (String) -> Unit,
	private val onForgetTrustedDevice: (String) -> Unit,
	private val onOpenKeepAlive: () -> Unit,
	private val onRefresh: () -> Unit
) {
	@Composable
	operator fun invoke() {
		// Argument order must match castHomeScreenContent's parameters. Several neighbours share a
		// Boolean, String or callback type, so a swapped pair still compiles.
		castHomeScreenContent(canRequest, myRemoteUid, isServiceRunning, canReceive, devices, remoteDevices, trustedDevices, appAvailabilityMessage, searchUid, nearbyStatus, remoteStatus, nearbyScanning, remoteBusy, onOpenSettings, onCopyUid, onSearchUidChange, onSearchRemoteUid, onDiscover, onRequestCastDevice, onRequestRemoteCastDevice, onForgetTrustedRemoteDevice, onForgetTrustedDevice, onOpenKeepAlive, onRefresh)
	}

}
