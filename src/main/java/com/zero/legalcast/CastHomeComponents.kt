/*
 * Draws the home screen's building blocks in Jetpack Compose: the title bar, the own-UID card, a
 * gradient action button, rows for discovered and saved devices, and the server's popup dialog.
 * Each piece is stateless. It takes the text to show and reports taps through callbacks, so the
 * caller owns all state and decides what each tap does. HeroUidCard reuses GradientActionButton,
 * and the UID card and remote device row both sit inside the shared GlowPanel.
 */
package com.zero.legalcast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.ui.GlowPanel
import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.zeroCyan
import com.zero.legalcast.ui.zeroMint

@Composable
internal fun PremiumTopBar(title: String, onOpenSettings: () -> Unit) {
    // weight(1f) gives the title all the free width, which pushes the settings icon to the right
    // end of the row. A long title then wraps instead of squeezing the icon out.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Default.Settings, contentDescription = "Settings")
        }
    }
}

/**
 * The own UID in large type; tapping the UID copies it like the copy button.
 */
@Composable
internal fun HeroUidCard(
    uid: String,
    label: String,
    onCopy: () -> Unit,
    onUidClick: () -> Unit,
    onOpenSettings: () -> Unit
) {
    GlowPanel(Modifier.fillMaxWidth()) {
        SectionEyebrow(label)
        // Only the UID text is clickable, not the whole panel, so taps on the label or the buttons
        // never reach onUidClick.
        Text(uid, modifier = Modifier.clickable(onClick = onUidClick), style = MaterialTheme.typography.headlineSmall)
        // Both buttons take weight(1f), so they split what is left of the row evenly after the 10
        // dp gap. The "Edit UID" button leads to settings through onOpenSettings.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GradientActionButton("Copy UID", onCopy, Modifier.weight(1f))
            OutlinedButton(onClick = onOpenSettings, modifier = Modifier.weight(1f)) { Text("Edit UID") }
        }
    }
}

@Composable
internal fun GradientActionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters here. clip comes before background and clickable so that both the
    // gradient and the press ripple stay inside the rounded corners. padding comes after clickable
    // so that the whole padded area reacts to taps.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(zeroCyan, zeroMint)), shape)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp, horizontal = 18.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color(0xFF00262E), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun RemoteDeviceRow(device: CastDevice, onClick: () -> Unit) {
    // The panel's accent is mint for devices with canQuickCast and cyan for all others. The second
    // line then adds the " · Quick Cast" mark after the address.
    GlowPanel(Modifier.fillMaxWidth().clickable(onClick = onClick), if (device.canQuickCast) zeroMint else zeroCyan) {
        Text(device.name, style = MaterialTheme.typography.titleMedium)
        Text(
            if (device.canQuickCast) "${device.address} · Quick Cast" else device.address,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
internal fun SavedDeviceRow(name: String, onForget: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(name, modifier = Modifier.weight(1f))
        TextButton(onClick = onForget) { Text("Forget") }
    }
}

/**
 * The server's popup. A required update cannot be dismissed: it offers only opening the update and
 * closing the app.
 */
@Composable
internal fun PremiumServerDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    required: Boolean,
    onClose: () -> Unit
) {
    // When required is true, DialogProperties turns off closing by back press and by tapping
    // outside, which leaves the user with Open or Close app. When required is false, the only
    // button is OK, and it still calls onOpen.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onOpen) { Text(if (required) "Open" else "OK") } },
        dismissButton = if (required) {
            { TextButton(onClick = onClose) { Text("Close app") } }
        } else {
            // A null dismiss button leaves the dialog with just the confirm button.
            null
        },
        properties = DialogProperties(dismissOnBackPress = !required, dismissOnClickOutside = !required)
    )
}
