/*
 * Renders the shared message inside a full-width GlowPanel accented with the theme's secondary
 * color, so text set by the settings sections appears in one highlighted panel.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zero.legalcast.ui.GlowPanel

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.GlowItem(
    message: MutableState<String>,
) {
    GlowPanel(Modifier.fillMaxWidth(), accent = MaterialTheme.colorScheme.secondary) { GlowPanelContent(message) }
}
