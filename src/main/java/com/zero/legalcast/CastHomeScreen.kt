/*
 * Builds the scrolling home screen. CastHomeScreen takes the app's state and callbacks and hands
 * them, reordered, to CastHomeContentLambda, then invokes what it returns. castHomeScreenContent
 * holds the screen-local state: the stored preferences and the remote-control flags. It lays out a
 * LazyColumn whose content CastHomeListLambda builds from that state. castHomeListContent adds the
 * sections to a LazyListScope in a fixed order: top bar, own UID, paused notice, nearby scan and
 * devices, remote search and devices, saved remote devices, trusted devices, and the Keep Alive
 * button. It skips any section whose flag or list rules it out.
 */
package com.zero.legalcast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.signaling.StreamMetrics
import com.zero.legalcast.signaling.TrustedDevice
import com.zero.legalcast.ui.GlowPanel
import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.zeroBackground
import com.zero.legalcast.ui.zeroMint

@Composable
fun CastHomeScreen(
    appEnabled: Boolean,
    appMessage: String,
    canRequestCast: Boolean,
    canReceiveCast: Boolean,
    nearbyDevices: List<CastDevice>,
    quickCastDevices: List<CastDevice>,
    trustedDevices: List<TrustedDevice>,
    nearbyStatus: String,
    remoteStatus: String,
    remoteUid: String,
    searchUid: String,
    nearbyScanning: Boolean,
    remoteBusy: Boolean,
    onDiscover: () -> Unit,
    onRefreshRemote: () -> Unit,
    onSearchUidChange: (String) -> Unit,
    onCopyUid: () -> Unit,
    onSearchUid: () -> Unit,
    onRemoteCast: (CastDevice, Boolean) -> Unit,
    onNearbyCast: (CastDevice, Boolean) -> Unit,
    onForgetTrustedDevice: (String) -> Unit,
    onForgetTrustedRemoteDevice: (String) -> Unit,
    onOpenKeepAlive: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // The arguments follow castHomeScreenContent's parameter order, not this function's. For
    // example, appEnabled lands in the isServiceRunning slot, quickCastDevices in remoteDevices,
    // and onRefreshRemote last as onRefresh. A change to either signature must keep both orders
    // matched. The trailing () invokes the built content.
    CastHomeContentLambda(
        canRequestCast, remoteUid, appEnabled, canReceiveCast, nearbyDevices, quickCastDevices, trustedDevices,
        appMessage, searchUid, nearbyStatus, remoteStatus, nearbyScanning, remoteBusy, onOpenSettings, onCopyUid,
        onSearchUidChange, onSearchUid, onDiscover, onNearbyCast, onRemoteCast, onForgetTrustedRemoteDevice,
        onForgetTrustedDevice, onOpenKeepAlive, onRefreshRemote
    )()
}

@Composable
internal fun castHomeScreenContent(
    canRequest: Boolean,
    myRemoteUid: String,
    isServiceRunning: Boolean,
    canReceive: Boolean,
    devices: List<*>,
    remoteDevices: List<*>,
    trustedDevices: List<*>,
    appAvailabilityMessage: String,
    searchUid: String,
    nearbyStatus: String,
    remoteStatus: String,
    nearbyScanning: Boolean,
    remoteBusy: Boolean,
    onOpenSettings: () -> Unit,
    onCopyUid: () -> Unit,
    onSearchUidChange: (String) -> Unit,
    onSearchRemoteUid: () -> Unit,
    onDiscover: () -> Unit,
    onRequestCastDevice: (CastDevice, Boolean) -> Unit,
    onRequestRemoteCastDevice: (CastDevice, Boolean) -> Unit,
    onForgetTrustedRemoteDevice: (String) -> Unit,
    onForgetTrustedDevice: (String) -> Unit,
    onOpenKeepAlive: () -> Unit,
    onRefresh: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one CastPreferences for as long as this screen stays in composition, so it is
    // not rebuilt on every recomposition.
    val preferences = remember { CastPreferences(context) }
    // Every cast asks for remote control as the owner set it in Settings.
    val remoteControlRequested = remember { mutableStateOf(preferences.remoteControlEnabled) }
    // remoteRequestState starts false and is only passed on to the list builder. Like
    // remoteControlRequested, it is set up once per composition. A later change to remote control
    // in Settings reaches this screen only after it leaves composition and comes back.
    val remoteRequestState = remember { mutableStateOf(false) }
    // safeDrawingPadding keeps the list clear of system bars and cutouts. contentPadding adds 18
    // dp inside the scrolling area, and spacedBy puts 12 dp between items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .zeroBackground(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = CastHomeListLambda(
            canRequest, isServiceRunning, canReceive, devices, remoteDevices, trustedDevices, onOpenSettings,
            myRemoteUid, searchUid, onCopyUid, appAvailabilityMessage, onSearchUidChange, onSearchRemoteUid,
            nearbyScanning, onDiscover, preferences, remoteControlRequested, remoteRequestState, onOpenKeepAlive,
            onRefresh, remoteBusy, null, nearbyStatus, remoteStatus, onRequestCastDevice, onRequestRemoteCastDevice,
            onForgetTrustedRemoteDevice, onForgetTrustedDevice
        )
    )
}

/**
 * The untyped lists are cast back to their element types here. Such a cast checks only that the
 * value is a List, not its elements, so a list holding another type fails with ClassCastException
 * only when an element is read. Each section's lazy items get a key and a content type from the
 * matching CastHome…Key and CastHome…ContentType helpers.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun castHomeListContent(
    canRequest: Boolean,
    isServiceRunning: Boolean,
    canReceive: Boolean,
    devices: List<*>,
    remoteDevices: List<*>,
    trustedDevices: List<*>,
    onOpenSettings: () -> Unit,
    myRemoteUid: String,
    searchUid: String,
    onCopyUid: () -> Unit,
    appAvailabilityMessage: String,
    onSearchUidChange: (String) -> Unit,
    onSearchRemoteUid: () -> Unit,
    nearbyScanning: Boolean,
    onDiscover: () -> Unit,
    preferences: CastPreferences,
    remoteControlRequested: MutableState<Boolean>,
    remoteRequestState: MutableState<Boolean>,
    onOpenKeepAlive: () -> Unit,
    onRefresh: () -> Unit,
    remoteBusy: Boolean,
    metrics: StreamMetrics?,
    nearbyStatus: String,
    remoteStatus: String,
    onRequestCastDevice: (CastDevice, Boolean) -> Unit,
    onRequestRemoteCastDevice: (CastDevice, Boolean) -> Unit,
    onForgetTrustedRemoteDevice: (String) -> Unit,
    onForgetTrustedDevice: (String) -> Unit,
    scope: LazyListScope
) {
    val nearby = devices as List<CastDevice>
    val remote = remoteDevices as List<CastDevice>
    // saved is a subset of remote. For example, remote devices A (canQuickCast) and B (not) give
    // saved = [A], so A appears both in the remote list and under "Saved remote devices".
    val saved = remote.filter { it.canQuickCast }
    val trusted = trustedDevices as List<TrustedDevice>
    // Keys carry the section, since one device may stand in several sections at once.
    scope.item { with(PremiumTopBarItem(canRequest, onOpenSettings)) { invoke() } }
    if (canReceive) scope.item { with(HeroUidItem(myRemoteUid, onCopyUid, onOpenSettings)) { invoke() } }
    // The paused notice appears only while isServiceRunning is false, and it shows
    // appAvailabilityMessage.
    if (!isServiceRunning) scope.item { with(ServicePausedItem(appAvailabilityMessage)) { invoke() } }
    // The scan panel and the nearby list appear only when canRequest is true. The remote search
    // panel further down is shown either way.
    if (canRequest) {
        scope.item {
            GlowPanel(Modifier.fillMaxWidth()) {
                SectionEyebrow("Nearby devices")
                Text(nearbyStatus, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The label follows nearbyScanning, and onDiscover is passed as the click handler
                // in both states.
                GradientActionButton(if (nearbyScanning) "Scanning..." else "Scan nearby", onDiscover, Modifier.fillMaxWidth())
            }
        }
        // A device with id "tv-1" gets the key "nearby:tv-1". Ids must be unique within the nearby
        // list, because LazyColumn rejects two items with the same key.
        scope.items(
            nearby.size,
            key = CastHomeNearbyKey({ "nearby:${(it as CastDevice).id}" }, nearby) as (Int) -> Any,
            contentType = CastHomeNearbyContentType(CastHomeDeviceNoContentType, nearby)
        ) { index -> CastHomeNearbyItem(nearby, onRequestCastDevice, remoteControlRequested)(this, index) }
    }
    scope.item {
        GlowPanel(Modifier.fillMaxWidth(), zeroMint) {
            with(SearchRemoteCard(searchUid, onSearchUidChange, onSearchRemoteUid)) { invoke() }
            Text(remoteStatus, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Without the hero card, the own UID is shown here for the receivers to trust.
            if (!canReceive) {
                Text("Your UID: $myRemoteUid")
                OutlinedButton(onClick = onCopyUid, modifier = Modifier.fillMaxWidth()) { Text("Copy UID") }
            }
            // Refresh is disabled while remoteBusy is true, so no new refresh can be started while
            // one is running, and the label reads "Refreshing..." meanwhile.
            OutlinedButton(onClick = onRefresh, enabled = !remoteBusy, modifier = Modifier.fillMaxWidth()) {
                Text(if (remoteBusy) "Refreshing..." else "Refresh remote devices")
            }
        }
    }
    // Remote rows get onRequestRemoteCastDevice where nearby rows get onRequestCastDevice. Both
    // receive the same remoteControlRequested state.
    scope.items(
        remote.size,
        key = CastHomeRemoteKey({ "remote:${(it as CastDevice).id}" }, remote) as (Int) -> Any,
        contentType = CastHomeRemoteContentType(CastHomeDeviceNoContentType, remote)
    ) { index -> CastHomeRemoteItem(remote, onRequestRemoteCastDevice, remoteControlRequested)(this, index) }
    // The heading is added only when at least one remote device has canQuickCast, so an empty
    // section shows no title. Its rows forget through onForgetTrustedRemoteDevice.
    if (saved.isNotEmpty()) scope.item { SectionEyebrow("Saved remote devices") }
    scope.items(
        saved.size,
        key = CastHomeSavedKey({ "saved:${(it as CastDevice).id}" }, saved) as (Int) -> Any,
        contentType = CastHomeSavedContentType(CastHomeSavedNoContentType, saved)
    ) { index -> CastHomeSavedItem(saved, onForgetTrustedRemoteDevice)(this, index) }
    // Trusted devices come from their own list, not from remote, and are forgotten through
    // onForgetTrustedDevice under keys like "trusted:<id>".
    if (trusted.isNotEmpty()) scope.item { SectionEyebrow("Trusted devices") }
    scope.items(
        trusted.size,
        key = CastHomeTrustedKey({ "trusted:${(it as TrustedDevice).id}" }, trusted) as (Int) -> Any,
        contentType = CastHomeTrustedContentType(CastHomeTrustedNoContentType, trusted)
    ) { index -> CastHomeTrustedItem(trusted, onForgetTrustedDevice)(this, index) }
    // The Keep Alive button is added unconditionally as the last item.
    scope.item { GradientActionButton("Keep Alive", onOpenKeepAlive, Modifier.fillMaxWidth()) }
}
