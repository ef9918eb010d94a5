/*
 * Draws the casting quality controls into a settings column: switches for network priority and low
 * latency, and chip rows for resolution and frame rate. The class is itself a composable function
 * of ColumnScope. A caller builds it with CastPreferences and the screen's state holders, then
 * invokes it. The MutableState values drive what is shown, while CastPreferences keeps the choice
 * for later sessions.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The casting quality controls; each writes the stored preference and the shown state together.
 */
internal class CastingQualityContent(
    private val preferences: CastPreferences,
    private val networkPriority: MutableState<Boolean>,
    private val lowLatency: MutableState<Boolean>,
    private val resolution: MutableState<Int>,
    private val fps: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The state is written first, so the switch redraws, and then the preference is written,
        // both within the same tap.
        QualitySwitch("Network priority", networkPriority.value) { enabled ->
            networkPriority.value = enabled
            preferences.networkPriorityEnabled = enabled
        }
        QualitySwitch("Low latency", lowLatency.value) { enabled ->
            lowLatency.value = enabled
            preferences.lowLatencyEnabled = enabled
        }
        Text("Resolution")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected only when the stored height equals one of these four values
            // exactly. A stored 900 would leave no chip selected until one is tapped. Labels add
            // "p", so 1080 shows as "1080p".
            listOf(720, 1080, 1440, 2160).forEach { height ->
                FilterChip(
                    selected = resolution.value == height,
                    onClick = {
                        resolution.value = height
                        preferences.resolutionHeight = height
                    },
                    label = { Text("${height}p") },
                )
            }
        }
        Text("Frame rate")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Same rule as resolution: a stored rate other than 30 or 60 leaves both chips
            // unselected.
            listOf(30, 60).forEach { rate ->
                FilterChip(
                    selected = fps.value == rate,
                    onClick = {
                        fps.value = rate
                        preferences.framesPerSecond = rate
                    },
                    label = { Text("$rate fps") },
                )
            }
        }
    }

    @Composable
    private fun QualitySwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
        // SpaceBetween puts the label at the start and the switch at the far end of the full-width
        // row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label)
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}
