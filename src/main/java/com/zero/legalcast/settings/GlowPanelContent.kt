/*
 * Shows the text messageValue returns for the shared message state, in the theme's titleMedium
 * style, as the body of the glow panel.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.GlowPanelContent(
    message: MutableState<String>,
) {
    Text(messageValue(message), style = MaterialTheme.typography.titleMedium)
}
