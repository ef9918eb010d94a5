/*
 * Adds a settings-list item that shows the current remote UID, lets the user edit its suffix and
 * saves that suffix. Edits go out through onUidSuffixChange, and the field changes only when the
 * caller passes the new value back as uidSuffix. The button then writes that value to preferences.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

/**
 * currentUid is shown as given and not built from uidSuffix, so after a save it changes only if
 * the caller passes a new value.
 */
internal fun LazyListScope.remoteUidItem(
    currentUid: String,
    preferences: CastPreferences,
    uidSuffix: String,
    onUidSuffixChange: (String) -> Unit,
    onMessage: (String) -> Unit
) {
    item {
        SettingSection("Remote UID") {
            Text(
                text = currentUid,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // For example, pasting "zero-ab c!" becomes "ZERO-AB C!", then "AB C!", then "ABC";
            // the result is capped at 24 characters, and non-ASCII letters also pass the filter.
            OutlinedTextField(
                value = uidSuffix,
                onValueChange = {
                    // The "ZERO-" prefix is shown separately, so only the suffix is kept
                    onUidSuffixChange(
                        it.uppercase()
                            .removePrefix("ZERO-")
                            .filter { character -> character.isLetterOrDigit() || character == '-' || character == '_' }
                            .take(24)
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("UID suffix") },
                prefix = { Text("ZERO-") },
                singleLine = true,
            )
            // Only the suffix, without the prefix, is stored, and an empty suffix is saved as it
            // is; the message is sent after the assignment.
            Button(
                onClick = {
                    preferences.remoteUidSuffix = uidSuffix
                    onMessage("Remote UID saved.")
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Save Remote UID")
            }
        }
    }
}
