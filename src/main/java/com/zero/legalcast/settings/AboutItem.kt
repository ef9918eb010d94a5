/*
 * Puts the About block into a lazy list item: a SettingSection titled About that wraps
 * AboutSection, with the context and both states passed through unchanged.
 */
package com.zero.legalcast.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.AboutItem(
    context: Context,
    websiteUrl: MutableState<String>,
    message: MutableState<String>,
) {
    SettingSection("About") { AboutSection(context, websiteUrl, message) }
}
