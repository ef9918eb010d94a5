package com.zero.legalcast.remotecloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.zeroBackground

/**
 * Shows an incoming remote cast request and leaves the outcome to the caller: accepting and
 * declining are only reported through the two callbacks.
 */
@Composable
private fun RemoteRequestScreen(
    request: RemoteCastRequest,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    // The background is drawn before safeDrawingPadding so it fills behind system bars, while the
    // text and buttons stay inside the safe area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .zeroBackground(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .padding(22.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        SectionEyebrow("Remote cast request")
        Text(request.requesterName, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall)
        // The uid is shown under the name so two requesters with the same display name can still
        // be told apart.
        Text(
            text = request.requesterUid,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
        // The wording changes with remoteControlRequested, so the user sees whether control is
        // being asked for, not only viewing.
        Text(
            text = if (request.remoteControlRequested) {
                "This trusted user wants to view your screen with remote control."
            } else {
                "This trusted user wants to view your screen."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
        // Accepting does not start capture by itself; the system screen capture prompt still
        // follows.
        Text(
            "Android will ask for screen capture permission next.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(10.dp))
        Button(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
            Text("Accept and choose screen")
        }
        Spacer(Modifier.height(2.dp))
        OutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) {
            Text("Decline")
        }
    }
}
