/*
 * Builds the settings screen as one LazyColumn holding, in order: a back row, the status message,
 * casting quality, remote control, appearance, remote UID, owner PIN, master password and about.
 * Each stored setting is read from CastPreferences once, into remembered state, when the screen is
 * first composed. The single message state is passed to GlowItem and the PIN, password and about
 * items, and the UID section's onMessage sets it. Two effects refresh what can change elsewhere:
 * the website address, fetched once off the main thread, and the accessibility service's status,
 * reread on each resume. SettingSection, StatusLine and SecretField are shared layout helpers.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.security.AppSecurity
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.streaming.RemoteControlAccessibilityService
import com.zero.legalcast.ui.GlowPanel
import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.zeroBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(
    preferences: CastPreferences,
    security: AppSecurity,
    darkMode: Boolean,
    onDarkModeChanged: (Boolean) -> Unit,
    onOpenAccessibility: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val message = remember { mutableStateOf("Changes are saved on this device.") }
    val networkPriority = remember { mutableStateOf(preferences.networkPriorityEnabled) }
    val lowLatency = remember { mutableStateOf(preferences.lowLatencyEnabled) }
    val resolution = remember { mutableStateOf(preferences.resolutionHeight) }
    val fps = remember { mutableStateOf(preferences.framesPerSecond) }
    val remoteControl = remember { mutableStateOf(preferences.remoteControlEnabled) }
    val accessibilityEnabled = remember { mutableStateOf(false) }
    val accessibilityRunning = remember { mutableStateOf(false) }
    // The runtime is started before localDeviceId is read, and only on first composition. The UID
    // is derived from that id and the stored suffix.
    val currentUid = remember {
        CastRuntime.start(context)
        mutableStateOf(SupabaseRemoteRegistry.uidForDevice(CastRuntime.localDeviceId, preferences.remoteUidSuffix))
    }
    val uidSuffix = remember { mutableStateOf(preferences.remoteUidSuffix) }
    // The PIN and password fields start empty on every visit; none of them is filled from storage.
    val currentPin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val masterPin = remember { mutableStateOf("") }
    val newMaster = remember { mutableStateOf("") }
    val websiteUrl = remember { mutableStateOf("") }

    // With the Unit key, this runs once each time the screen enters composition. The fetch runs on
    // Dispatchers.IO, and websiteUrl stays empty until it returns.
    LaunchedEffect(Unit) {
        websiteUrl.value = withContext(Dispatchers.IO) { SupabaseRemoteRegistry.fetchAppAvailability().websiteUrl }
    }
    // The service may have been switched on in Android's settings while this screen was away.
    LifecycleResumeEffect(Unit) {
        accessibilityEnabled.value = RemoteControlAccessibilityService.enabled(context)
        accessibilityRunning.value = RemoteControlAccessibilityService.running
        // LifecycleResumeEffect requires its block to end with onPauseOrDispose. Nothing needs
        // undoing on pause.
        onPauseOrDispose {}
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .zeroBackground(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Text("Settings", style = MaterialTheme.typography.headlineMedium)
            }
        }
        item { GlowItem(message) }
        // CastingQualityItem gets the same state holders remembered above, so its changes show up
        // in this screen's state.
        item { CastingQualityItem(preferences, networkPriority, lowLatency, resolution, fps)(this) }
        item { RemoteControlItem(onOpenAccessibility, accessibilityRunning, accessibilityEnabled, preferences, remoteControl)(this) }
        item {
            SettingSection("Appearance") {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Dark mode")
                    // Dark mode is not stored here. The switch shows the darkMode it was given and
                    // reports changes to the caller.
                    Switch(checked = darkMode, onCheckedChange = onDarkModeChanged)
                }
            }
        }
        // Called in the list scope itself rather than inside item {}. onMessage re-derives
        // currentUid from preferences.remoteUidSuffix, not from uidSuffix, so the shown UID
        // changes only once a new suffix has been stored. Typing in the field alone updates only
        // uidSuffix.
        remoteUidItem(
            currentUid = currentUid.value,
            preferences = preferences,
            uidSuffix = uidSuffix.value,
            onUidSuffixChange = { uidSuffix.value = it },
            onMessage = { text ->
                message.value = text
                currentUid.value = SupabaseRemoteRegistry.uidForDevice(CastRuntime.localDeviceId, preferences.remoteUidSuffix)
            }
        )
        item { OwnerPinItem(security, currentPin, newPin, message) }
        item { MasterPasswordItem(security, masterPin, newMaster, message) }
        item { AboutItem(context, websiteUrl, message) }
    }
}

@Composable
internal fun SettingSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    GlowPanel(Modifier.fillMaxWidth()) {
        SectionEyebrow(title)
        content()
    }
}

@Composable
internal fun StatusLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

@Composable
internal fun SecretField(label: String, value: String, onValueChange: (String) -> Unit) {
    // PasswordVisualTransformation masks only what is drawn, and value still holds the plain text.
    // singleLine keeps the field to one line.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation()
    )
}
