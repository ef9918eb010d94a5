/*
 * Builds the remote control settings block. RemoteControlItem places a titled section in a lazy
 * list and fills it with RemoteControlContent, which reads the caller's state holders to describe
 * the accessibility service. The user can toggle remote control and open accessibility settings
 * through a callback. Toggling writes the flag both to the on-screen state and to CastPreferences.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zero.legalcast.ui.zeroMint

internal class RemoteControlItem(
    private val onOpenAccessibility: () -> Unit,
    private val accessibilityRunning: MutableState<Boolean>,
    private val accessibilityEnabled: MutableState<Boolean>,
    private val preferences: CastPreferences,
    private val remoteControl: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        SettingSection(
            title = "Remote control",
            content = {
                RemoteControlContent(
                    onOpenAccessibility = onOpenAccessibility,
                    accessibilityRunning = accessibilityRunning,
                    accessibilityEnabled = accessibilityEnabled,
                    preferences = preferences,
                    remoteControl = remoteControl,
                )(this)
            },
        )
    }
}

/**
 * Holds no state of its own. The changing values it shows come from the passed MutableState
 * holders, so it redraws as those holders change.
 */
internal class RemoteControlContent(
    private val onOpenAccessibility: () -> Unit,
    private val accessibilityRunning: MutableState<Boolean>,
    private val accessibilityEnabled: MutableState<Boolean>,
    private val preferences: CastPreferences,
    private val remoteControl: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(
            text = when {
                accessibilityRunning.value -> "Remote control service: Active"
                accessibilityEnabled.value -> "Remote control service: Enabled, waiting for Android to start it"
                else -> "Remote control service: Needs setup"
            },
            color = if (accessibilityRunning.value) zeroMint else MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Allow remote control")
            Switch(
                checked = remoteControl.value,
                onCheckedChange = { enabled ->
                    remoteControl.value = enabled
                    preferences.remoteControlEnabled = enabled
                },
            )
        }
        Button(
            onClick = onOpenAccessibility,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The same callback serves both labels; only the wording depends on whether the
            // service is running.
            Text(if (accessibilityRunning.value) "Open Accessibility settings" else "Enable Remote Control")
        }
        // These rows show fixed text and read no state.
        StatusLine("Touch feedback", "Enabled")
        StatusLine("Pointer speed", "Balanced")
        StatusLine("Gesture support", "Tap / scroll / drag")
    }
}
