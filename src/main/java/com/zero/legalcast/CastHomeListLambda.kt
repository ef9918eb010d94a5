/*
 * Supplies the content block of the cast home screen's lazy list. As a Function1 over
 * LazyListScope, it fits where a LazyListScope.() -> Unit lambda is expected. invoke hands every
 * captured value plus the receiving scope to castHomeListContent. The plain values are fixed for
 * this instance, but the two MutableState fields stay shared with whoever created them, so changes
 * to them are seen through the same objects.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.signaling.StreamMetrics

// Builds the items of the cast home screen's lazy list from the captured screen state.
internal class CastHomeListLambda(
	private val canRequest: Boolean,
	private val isServiceRunning: Boolean,
	private val canReceive: Boolean,
	private val devices: List<*>,
	private val remoteDevices: List<*>,
	private val trustedDevices: List<*>,
	private val onOpenSettings: () -> Unit,
	private val myRemoteUid: String,
	private val searchUid: String,
	private val onCopyUid: () -> Unit,
	private val appAvailabilityMessage: String,
	private val onSearchUidChange: (String) -> Unit,
	private val onSearchRemoteUid: () -> Unit,
	private val nearbyScanning: Boolean,
	private val onDiscover: () -> Unit,
	private val preferences: CastPreferences,
	private val remoteControlRequested: MutableState<Boolean>,
	private val remoteRequestState: MutableState<Boolean>,
	private val onOpenKeepAlive: () -> Unit,
	private val onRefresh: () -> Unit,
	private val remoteBusy: Boolean,
	private val metrics: StreamMetrics?,
	private val nearbyStatus: String,
	private val remoteStatus: String,
	private val onRequestCastDevice: (CastDevice, Boolean) -> Unit,
	private val onRequestRemoteCastDevice: (CastDevice, Boolean) -> Unit,
	private val onForgetTrustedRemoteDevice: (String) -> Unit,
	private val onForgetTrustedDevice: (String) -> Unit
) : Function1<LazyListScope, Unit> {
	override fun invoke(scope: LazyListScope) {
		// The scope goes last, after the captured values in constructor order. Many adjacent
		// parameters share Boolean, String or callback types, so misordering compiles silently.
		castHomeListContent(canRequest, isServiceRunning, canReceive, devices, remoteDevices, trustedDevices, onOpenSettings, myRemoteUid, searchUid, onCopyUid, appAvailabilityMessage, onSearchUidChange, onSearchRemoteUid, nearbyScanning, onDiscover, preferences, remoteControlRequested, remoteRequestState, onOpenKeepAlive, onRefresh, remoteBusy, metrics, nearbyStatus, remoteStatus, onRequestCastDevice, onRequestRemoteCastDevice, onForgetTrustedRemoteDevice, onForgetTrustedDevice, scope)
	}

}
