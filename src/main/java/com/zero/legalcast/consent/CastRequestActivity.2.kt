package com.zero.legalcast.consent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zero.legalcast.ui.GlowPanel
import com.zero.legalcast.ui.zeroBackground

/**
 * Consent prompt shown before any capture starts. The caller owns the decision: onAllow and onDeny
 * carry no arguments, so the screen only reports which button was pressed.
 */
@Composable
private fun CastRequestScreen(
    requesterName: String,
    remoteControlRequested: Boolean,
    onAllow: () -> Unit,
    onDeny: () -> Unit
) {
    // safeDrawingPadding keeps the buttons clear of system bars and cutouts before the extra 22dp
    // inset is applied.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .zeroBackground(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .padding(22.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        GlowPanel(
            modifier = Modifier.fillMaxWidth(),
            accent = MaterialTheme.colorScheme.secondary
        ) {
            Text("INCOMING SESSION", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelLarge)
            Text("Screen cast request", style = MaterialTheme.typography.headlineSmall)
            Text("$requesterName wants to view your entire screen live.")
            // The remote touch line appears only when remoteControlRequested is true, so a
            // view-only request never mentions input control.
            if (remoteControlRequested) {
                Text(
                    text = "Remote touch control is also requested.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // This screen comes before the system capture dialog and does not replace it; Allow
            // here still leads to Android's own confirmation.
            Text(
                "Android will show its official capture confirmation next.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Button(onClick = onAllow, modifier = Modifier.fillMaxWidth()) { Text("Allow full-screen sharing") }
            OutlinedButton(onClick = onDeny, modifier = Modifier.fillMaxWidth()) { Text("Deny") }
        }
    }
}
