/*
 * Runs the main casting screen, but only after the app-lock session is unlocked; otherwise it
 * hands off to the lock screen. It starts the cast runtime, starts the listener service for
 * devices that can receive, asks for permissions, and then builds all screen state in a Compose
 * tree. Discovery callbacks, the cast runtime and the remote registry report results from their
 * callbacks, and those results are posted back with runOnUiThread into remembered state that
 * CastHomeScreen draws. One effect loads everything once and then repeats availability, presence
 * and trusted-device sync every ten seconds. onStop and onRestart tie the screen's lifetime to the
 * lock session.
 */
package com.zero.legalcast

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zero.legalcast.keepalive.QuickCastListenerService
import com.zero.legalcast.limits.CastUsageLimits
import com.zero.legalcast.remotecloud.RemoteWebRtcRuntime
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.security.AppLockSession
import com.zero.legalcast.security.LockActivity
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.settings.SettingsActivity
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.ZeroThemeController
import com.zero.legalcast.discovery.CastDevice
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Time window for repeated taps on the same remote device. For example, with a tap at
         * elapsed 1000 ms, a second tap at 5000 ms (4000 < 8000) is refused. A tap at 9500 ms
         * (8500 ms later) sends a new request.
         */
        private const val REMOTE_REQUEST_DEBOUNCE_MS = 8000L
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts. The
     * callback ignores the grant results and calls CastRuntime.start again whatever the user
     * chose.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            CastRuntime.start(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any runtime, service or content is set up, so a locked session never
        // reaches the casting UI.
        if (!AppLockSession.unlocked) {
            startActivity(Intent(this, LockActivity::class.java))
            finish()
            return
        }
        AppLockSession.watch(application)
        CastRuntime.start(this)
        // Only devices whose role allows receiving keep the listener service running. Request-only
        // devices skip it.
        if (ZeroAppRole.canReceive) QuickCastListenerService.start(this)
        requestRuntimePermissions()
        // Seeded from the saved preference before setContent, so the first frame already uses the
        // stored dark-mode choice.
        ZeroThemeController.initialize(CastPreferences(this).darkModeEnabled)

        setContent {
            ZeroTheme(darkTheme = ZeroThemeController.darkMode) {
                // These are remember, not rememberSaveable, so lists and flags survive
                // recomposition but start over whenever the activity is recreated.
                val nearbyDevices = remember { mutableStateListOf<CastDevice>() }
                val quickCastDevices = remember { mutableStateListOf<CastDevice>() }
                val preferences = remember { CastPreferences(this@MainActivity) }
                val nearbyStatus = remember { mutableStateOf("Ready for nearby devices.") }
                val remoteStatus = remember { mutableStateOf("Ready for Remote UID.") }
                val remoteUid = remember {
                    // Derived from the local device id plus the user's suffix. It is recomputed
                    // after each successful presence publish, in case the suffix has changed.
                    mutableStateOf(SupabaseRemoteRegistry.uidForDevice(CastRuntime.localDeviceId, preferences.remoteUidSuffix))
                }
                val searchUid = remember { mutableStateOf("") }
                val nearbyScanning = remember { mutableStateOf(false) }
                val remoteBusy = remember { mutableStateOf(false) }
                val appEnabled = remember { mutableStateOf(ZeroAppStatus.enabled) }
                val appMessage = remember { mutableStateOf(ZeroAppStatus.message) }
                val popupVisible = remember { mutableStateOf(false) }
                val popupTitle = remember { mutableStateOf(ZeroAppStatus.popupTitle) }
                val popupMessage = remember { mutableStateOf(ZeroAppStatus.popupMessage) }
                val updateRequired = remember { mutableStateOf(ZeroAppStatus.updateRequired) }
                val updateUrl = remember { mutableStateOf(ZeroAppStatus.updateUrl) }
                val popupAutoClose = remember { mutableStateOf(false) }
                // Starts at 0, so a server popup needs a version of at least 1 to show. Because it
                // is not persisted, a new activity shows the current server popup again.
                val shownPopupVersion = remember { mutableStateOf(0) }
                // An empty id together with a start time of 0 means no remote request is pending
                // for the debounce check.
                val connectingRemoteDeviceId = remember { mutableStateOf("") }
                val connectingStartedAtElapsed = remember { mutableStateOf(0L) }

                // Each action is wrapped in remember so the same lambda instance is passed to the
                // screen on every recomposition.
                val startDiscovery = remember {
                    {
                        if (!appEnabled.value) {
                            nearbyStatus.value = appMessage.value
                        } else {
                            // Every scan starts from an empty list. nearbyScanning is set to true
                            // here, and nothing in this file sets it back to false.
                            nearbyDevices.clear()
                            nearbyScanning.value = true
                            nearbyStatus.value = "Scanning nearby..."
                            CastRuntime.startDiscovery(
                                onFound = { device ->
                                    runOnUiThread {
                                        // Whatever discovery reports, a found device is first
                                        // shown as not quick-castable. Only the server trust check
                                        // below can switch that flag on. Replacing the entry by id
                                        // keeps a single entry per device.
                                        val safeDevice = device.copy(canQuickCast = false)
                                        val index = nearbyDevices.indexOfFirst { it.id == device.id }
                                        if (index >= 0) nearbyDevices[index] = safeDevice else nearbyDevices += safeDevice
                                        // The status counts devices with a plural suffix: one
                                        // device gives "1 nearby device.", and three give "3
                                        // nearby devices.".
                                        nearbyStatus.value = "${nearbyDevices.size} nearby device${if (nearbyDevices.size == 1) "" else "s"}."
                                    }
                                    thread(name = "server-trust-${device.id}") {
                                        // Reads remoteUid as it is at that moment. A UID changed
                                        // later by a presence refresh does not re-run this check.
                                        val canQuickCast = SupabaseRemoteRegistry.isRemoteQuickCastTrusted(
                                            CastRuntime.localDeviceId,
                                            device.id,
                                            remoteUid.value
                                        )
                                        if (canQuickCast) {
                                            runOnUiThread {
                                                // The index is looked up again because the device
                                                // may have been lost, or the list rescanned, while
                                                // the server answered. If the device is gone,
                                                // nothing changes.
                                                val serverIndex = nearbyDevices.indexOfFirst { it.id == device.id }
                                                if (serverIndex >= 0) {
                                                    nearbyDevices[serverIndex] = nearbyDevices[serverIndex].copy(canQuickCast = true)
                                                }
                                            }
                                        }
                                    }
                                },
                                onLost = { id ->
                                    runOnUiThread {
                                        nearbyDevices.removeAll { it.id == id }
                                        // When the last device is lost, the status goes back to
                                        // the scanning text rather than reporting zero devices.
                                        nearbyStatus.value = if (nearbyDevices.isEmpty()) {
                                            "Scanning nearby..."
                                        } else {
                                            "${nearbyDevices.size} nearby device${if (nearbyDevices.size == 1) "" else "s"}."
                                        }
                                    }
                                }
                            )
                        }
                    }
                }

                // Merges the server's trusted remote devices into the Quick Cast list without
                // clearing it. Only entries that are REMOTE and quick-castable are dropped first,
                // then fetched devices whose id is not already listed are added. For example, if a
                // searched device B (REMOTE, not quick-castable) is listed and the fetch returns A
                // and B, A is re-added while the older B entry stays as it was.
                val syncSavedRemoteDevices = remember {
                    {
                        SupabaseRemoteRegistry.fetchTrustedRemoteDevices(
                            requesterId = CastRuntime.localDeviceId,
                            onResult = { devices ->
                                runOnUiThread {
                                    quickCastDevices.removeAll { it.platform == "REMOTE" && it.canQuickCast }
                                    devices.forEach { device ->
                                        if (quickCastDevices.none { it.id == device.id }) quickCastDevices += device
                                    }
                                }
                            },
                            onError = { message ->
                                runOnUiThread { remoteStatus.value = message }
                            }
                        )
                    }
                }

                val refreshAppAvailability = remember {
                    {
                        // The callback delivers ten values. ZeroAppStatus is updated straight from
                        // the callback, while the Compose state below is only touched inside
                        // runOnUiThread.
                        SupabaseRemoteRegistry.refreshAppAvailability { enabled, message, popupRequired, popupTitleValue, popupMessageValue, popupVersion, serverUpdateRequired, versionCode, serverUpdateUrl, availability ->
                            // An update is required when the server's version code is above 5
                            val effectiveUpdateRequired = serverUpdateRequired && 5 < versionCode
                            // Called on every refresh. It returns true only when the usage window
                            // was reset, and that result alone decides whether the limit-reset
                            // popup can show.
                            val usageLimitWindowWasReset = CastUsageLimits.ensureWindow(
                                context = this@MainActivity,
                                resetHours = availability.dailyLimitResetHours
                            )
                            // When an update is forced, the server's popup text, or a fixed
                            // fallback, replaces the normal availability message. Every status
                            // line then shows that text.
                            val effectiveMessage = if (effectiveUpdateRequired) {
                                popupMessageValue.ifBlank { "A newer version of Zero Cast is required to continue." }
                            } else {
                                message
                            }
                            // Publishes the server settings to the shared ZeroAppStatus so that
                            // code outside this screen sees them too. A forced update also marks
                            // the app as disabled there.
                            ZeroAppStatus.update(
                                enabled = enabled && !effectiveUpdateRequired,
                                message = effectiveMessage,
                                popupEnabled = popupRequired,
                                popupTitle = popupTitleValue,
                                popupMessage = popupMessageValue,
                                popupVersion = popupVersion,
                                updateRequired = effectiveUpdateRequired,
                                updateUrl = serverUpdateUrl,
                                remoteCastEnabled = availability.remoteCastEnabled,
                                lanCastEnabled = availability.lanCastEnabled,
                                audioCastEnabled = availability.audioCastEnabled,
                                remoteControlFeatureEnabled = availability.remoteControlFeatureEnabled,
                                defaultAdaptiveQuality = availability.defaultAdaptiveQuality,
                                defaultResolutionHeight = availability.defaultResolutionHeight,
                                defaultFramesPerSecond = availability.defaultFramesPerSecond,
                                sessionLimitMinutes = availability.sessionLimitMinutes,
                                dailyLimitMinutes = availability.dailyLimitMinutes,
                                dailyLimitResetHours = availability.dailyLimitResetHours,
                                limitResetPopupEnabled = availability.limitResetPopupEnabled,
                                limitResetPopupTitle = availability.limitResetPopupTitle,
                                limitResetPopupMessage = availability.limitResetPopupMessage,
                                limitResetPopupVersion = availability.limitResetPopupVersion
                            )
                            runOnUiThread {
                                appEnabled.value = enabled && !effectiveUpdateRequired
                                appMessage.value = effectiveMessage
                                updateRequired.value = effectiveUpdateRequired
                                updateUrl.value = serverUpdateUrl
                                // Only the first matching branch runs, so at most one popup is
                                // raised per refresh. The order is forced update, then the
                                // versioned server popup, then the limit-reset popup. The update
                                // branch has no version check, so it is raised again on every
                                // refresh.
                                when {
                                    effectiveUpdateRequired -> {
                                        popupAutoClose.value = false
                                        popupTitle.value = popupTitleValue.ifBlank { "Update required" }
                                        popupMessage.value = effectiveMessage
                                        popupVisible.value = true
                                    }
                                    // A server popup shows once per new version within this
                                    // composition. For example, with version 3 already shown, the
                                    // server sending 3 is skipped, while 4 is shown and recorded.
                                    popupRequired && popupMessageValue.isNotBlank() && popupVersion > shownPopupVersion.value -> {
                                        popupAutoClose.value = false
                                        popupTitle.value = popupTitleValue.ifBlank { "Zero" }
                                        popupMessage.value = popupMessageValue
                                        popupVisible.value = true
                                        shownPopupVersion.value = popupVersion
                                    }
                                    // The limit-reset popup needs a reset window, the feature
                                    // enabled, a non-blank message, and a version above the one
                                    // CastUsageLimits has recorded as seen. It is marked seen at
                                    // once and closes itself after five seconds.
                                    usageLimitWindowWasReset &&
                                        availability.limitResetPopupEnabled &&
                                        availability.limitResetPopupMessage.isNotBlank() &&
                                        availability.limitResetPopupVersion > CastUsageLimits.resetPopupSeenVersion(this@MainActivity) -> {
                                        popupAutoClose.value = true
                                        popupTitle.value = availability.limitResetPopupTitle.ifBlank { "Zero" }
                                        popupMessage.value = availability.limitResetPopupMessage
                                        popupVisible.value = true
                                        CastUsageLimits.markResetPopupSeen(
                                            this@MainActivity,
                                            availability.limitResetPopupVersion
                                        )
                                    }
                                }
                                // While the app is disabled, both status lines carry the server
                                // message instead of their own text.
                                if (!appEnabled.value) {
                                    nearbyStatus.value = effectiveMessage
                                    remoteStatus.value = effectiveMessage
                                }
                            }
                        }
                    }
                }

                val refreshRemoteDevices = remember {
                    {
                        refreshAppAvailability()
                        if (!appEnabled.value) {
                            remoteStatus.value = appMessage.value
                        } else {
                        // remoteBusy stops a second presence publish from starting while one is in
                        // flight. Both callbacks clear it.
                        if (!remoteBusy.value) {
                            if (ZeroAppRole.canReceive) {
                                remoteBusy.value = true
                                remoteStatus.value = "Publishing UID..."
                                // Receivers publish their presence together with the runtime's
                                // trusted ids. On success the UID is recomputed, and the trusted
                                // remote devices are synced only after that publish.
                                SupabaseRemoteRegistry.refreshPresence(
                                    CastRuntime.localDeviceId,
                                    preferences.remoteUidSuffix,
                                    CastRuntime.trustedDeviceIds(),
                                    onResult = { message ->
                                        runOnUiThread {
                                            remoteUid.value = SupabaseRemoteRegistry.uidForDevice(CastRuntime.localDeviceId, preferences.remoteUidSuffix)
                                            remoteBusy.value = false
                                            remoteStatus.value = message
                                            syncSavedRemoteDevices()
                                        }
                                    },
                                    onError = { message ->
                                        runOnUiThread {
                                            remoteBusy.value = false
                                            remoteStatus.value = message
                                        }
                                    }
                                )
                            } else {
                                // Request-only devices never publish a presence. They only pull
                                // their trusted remote devices.
                                remoteStatus.value = "Ready to search a receiver UID."
                                syncSavedRemoteDevices()
                            }
                        }
                        }
                    }
                }

                // Unlike the refresh, a search does not check remoteBusy before setting it. It
                // then clears the whole Quick Cast list, trusted entries included, so the list
                // holds only the search hit until the next sync merges them back.
                val searchByUid = remember {
                    {
                        if (!appEnabled.value) {
                            remoteStatus.value = appMessage.value
                        } else {
                        remoteBusy.value = true
                        remoteStatus.value = "Searching UID..."
                        SupabaseRemoteRegistry.searchDeviceByUid(
                            uid = searchUid.value,
                            localDeviceId = CastRuntime.localDeviceId,
                            customUidSuffix = preferences.remoteUidSuffix,
                            onResult = { device ->
                                runOnUiThread {
                                    quickCastDevices.clear()
                                    if (device != null) {
                                        quickCastDevices += device
                                        remoteStatus.value = "${device.name} found."
                                    } else {
                                        remoteStatus.value = "No remote device found for this UID."
                                    }
                                    remoteBusy.value = false
                                }
                            },
                            onError = { message ->
                                runOnUiThread {
                                    remoteStatus.value = message
                                    remoteBusy.value = false
                                }
                            }
                        )
                        }
                    }
                }

                // While an update is required, dismissing does nothing, so the update popup cannot
                // be closed this way.
                val dismissPopup = remember {
                    {
                        if (!updateRequired.value) {
                            popupVisible.value = false
                            popupAutoClose.value = false
                        }
                    }
                }

                // On a normal popup, the open button simply closes it. On a forced update it
                // launches updateUrl, and runCatching absorbs the exception thrown when no
                // activity can handle that intent.
                val openPopupAction: () -> Unit = remember {
                    {
                        if (!updateRequired.value) {
                            popupVisible.value = false
                            popupAutoClose.value = false
                        } else {
                            runCatching {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl.value)))
                            }
                        }
                    }
                }

                // The close button ends the activity and removes its task from recents, which is
                // the only way out of the forced-update popup.
                val closePopupAction: () -> Unit = remember {
                    { finishAndRemoveTask() }
                }

                // Keyed on Unit, this runs once when the content enters composition and is
                // cancelled with it. The loop then repeats the three refreshes every ten seconds
                // for as long as the screen lives.
                LaunchedEffect(Unit) {
                    refreshAppAvailability()
                    // Devices that cannot receive ask the registry to hide their public presence,
                    // so they are not offered as receivers.
                    if (!ZeroAppRole.canReceive) SupabaseRemoteRegistry.hidePublicPresence(CastRuntime.localDeviceId)
                    // Only devices allowed to request casts scan nearby. Receivers show a waiting
                    // message instead.
                    if (ZeroAppRole.canRequest) startDiscovery() else nearbyStatus.value = "Ready to receive trusted casting requests."
                    refreshRemoteDevices()
                    syncSavedRemoteDevices()
                    while (true) {
                        kotlinx.coroutines.delay(10_000)
                        refreshAppAvailability()
                        refreshRemoteDevices()
                        syncSavedRemoteDevices()
                    }
                }

                if (popupVisible.value) {
                    // Keyed on the popup's content as well as its visibility, so a new title or
                    // message restarts the five-second timer. Popups without auto-close stay until
                    // the user acts.
                    LaunchedEffect(popupVisible.value, popupAutoClose.value, popupTitle.value, popupMessage.value) {
                        if (popupAutoClose.value) {
                            kotlinx.coroutines.delay(5_000)
                            popupVisible.value = false
                            popupAutoClose.value = false
                        }
                    }
                    PremiumServerDialog(
                        title = popupTitle.value,
                        message = popupMessage.value,
                        onDismiss = dismissPopup,
                        onOpen = openPopupAction,
                        required = updateRequired.value,
                        onClose = closePopupAction
                    )
                }

                // The screen receives plain values read from state, so reading them here makes
                // this content recompose whenever any of them changes.
                CastHomeScreen(
                    appEnabled = appEnabled.value,
                    appMessage = appMessage.value,
                    canRequestCast = ZeroAppRole.canRequest,
                    canReceiveCast = ZeroAppRole.canReceive,
                    nearbyDevices = nearbyDevices,
                    quickCastDevices = quickCastDevices,
                    trustedDevices = CastRuntime.trustedDevices,
                    nearbyStatus = nearbyStatus.value,
                    remoteStatus = remoteStatus.value,
                    remoteUid = remoteUid.value,
                    searchUid = searchUid.value,
                    nearbyScanning = nearbyScanning.value,
                    remoteBusy = remoteBusy.value,
                    onDiscover = startDiscovery,
                    onRefreshRemote = refreshRemoteDevices,
                    onSearchUidChange = {
                        searchUid.value = it.uppercase()
                    },
                    onCopyUid = {
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Zero UID", remoteUid.value))
                        remoteStatus.value = "UID copied."
                    },
                    onSearchUid = searchByUid,
                    onRemoteCast = { device, remoteControlRequested ->
                        if (!appEnabled.value) {
                            remoteStatus.value = appMessage.value
                        } else {
                        // elapsedRealtime is monotonic, so changing the wall clock cannot shorten
                        // or stretch the debounce window.
                        val nowElapsed = SystemClock.elapsedRealtime()
                        // The debounce applies only to the same device id. Tapping a different
                        // device sends its request at once and takes over the pending slot.
                        if (
                            connectingRemoteDeviceId.value == device.id &&
                            nowElapsed - connectingStartedAtElapsed.value < REMOTE_REQUEST_DEBOUNCE_MS
                        ) {
                            remoteStatus.value = "Already connecting to ${device.name}..."
                        } else {
                            connectingRemoteDeviceId.value = device.id
                            connectingStartedAtElapsed.value = nowElapsed
                            remoteStatus.value = "Sending remote request to ${device.name}..."
                        SupabaseRemoteRegistry.sendRemoteCastRequest(
                            targetDeviceId = device.id,
                            targetUid = device.address,
                            requesterId = CastRuntime.localDeviceId,
                            requesterUid = remoteUid.value,
                            requesterName = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim().ifBlank { "Android device" },
                            remoteControlRequested = remoteControlRequested,
                            qualitySettings = preferences.qualitySettings(),
                            onResult = { result ->
                                runOnUiThread { remoteStatus.value = result.message }
                                if (result.requestId.isNotBlank()) {
                                    RemoteWebRtcRuntime.startViewer(this@MainActivity, device.id, result.requestId)
                                } else {
                                    runOnUiThread {
                                        connectingRemoteDeviceId.value = ""
                                        connectingStartedAtElapsed.value = 0L
                                    }
                                }
                            }
                        )
                        }
                        }
                    },
                    onNearbyCast = { device, remoteControlRequested ->
                        if (!appEnabled.value) {
                            nearbyStatus.value = appMessage.value
                        } else {
                        // Nearby casts have no debounce. Each tap sends a new request through the
                        // cast runtime.
                        nearbyStatus.value = "Sending request to ${device.name}..."
                        CastRuntime.requestCast(device, remoteControlRequested) { result ->
                            runOnUiThread { nearbyStatus.value = result }
                        }
                        }
                    },
                    onForgetTrustedDevice = { deviceId ->
                        CastRuntime.forgetTrustedDevice(deviceId)
                        nearbyStatus.value = "Device removed from Quick Cast."
                    },
                    onForgetTrustedRemoteDevice = { deviceId ->
                        SupabaseRemoteRegistry.forgetTrustedRemoteDevice(CastRuntime.localDeviceId, deviceId) { message ->
                            runOnUiThread {
                                // The device is removed from the list once the registry answers,
                                // whatever message it returns, because the callback only carries a
                                // message.
                                quickCastDevices.removeAll { it.id == deviceId }
                                remoteStatus.value = message
                            }
                        }
                    },
                    onOpenKeepAlive = {
                        openKeepAliveSettings()
                        nearbyStatus.value = "Keep Alive settings opened."
                    },
                    onOpenSettings = {
                        startActivity(Intent(this, SettingsActivity::class.java))
                    }
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the app re-locks it. A rotation or other configuration change, or another of its
        // own screens in front, keeps the session unlocked, so the recreated activity, or this one
        // on the way back, does not bounce to the lock screen.
        if (!isChangingConfigurations && !AppLockSession.anyScreenStarted) AppLockSession.unlocked = false
    }

    override fun onRestart() {
        super.onRestart()
        // Back from recents or home once leaving re-locked the session: the lock screen first.
        if (!AppLockSession.unlocked) {
            startActivity(Intent(this, LockActivity::class.java))
            finish()
        }
    }

    /**
     * RECORD_AUDIO is always requested. NEARBY_WIFI_DEVICES and POST_NOTIFICATIONS are only
     * requested from API 33, where they exist as runtime permissions. This runs on every onCreate,
     * and permissions already granted are reported without a dialog.
     */
    private fun requestRuntimePermissions() {
        val permissions = mutableListOf(
            Manifest.permission.RECORD_AUDIO
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.NEARBY_WIFI_DEVICES
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }

    /**
     * If the app is still under battery optimization, this asks for the exemption directly.
     * Otherwise it opens the app's details page. If that activity cannot be started, the general
     * settings screen opens instead, and that fallback call is not wrapped.
     */
    fun openKeepAliveSettings() {
        val packageUri = Uri.parse("package:$packageName")
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val intent = if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(packageUri)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(packageUri)
        }
        runCatching { startActivity(intent) }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }
}
