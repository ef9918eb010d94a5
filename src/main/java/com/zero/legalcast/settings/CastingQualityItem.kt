/*
 * Renders the casting quality settings block inside a lazy list. The item wraps the shared state
 * holders and the preferences object in a titled section and passes them unchanged to
 * CastingQualityContent, which is invoked on that section's scope.
 */
package com.zero.legalcast.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CastingQualityItem(
    private val preferences: CastPreferences,
    private val networkPriority: MutableState<Boolean>,
    private val lowLatency: MutableState<Boolean>,
    private val resolution: MutableState<Int>,
    private val fps: MutableState<Int>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // CastingQualityContent is built and then invoked at once with this, the receiver of the
        // content lambda.
        SettingSection(
            title = "Casting quality",
            content = {
                CastingQualityContent(
                    preferences = preferences,
                    networkPriority = networkPriority,
                    lowLatency = lowLatency,
                    resolution = resolution,
                    fps = fps,
                )(this)
            },
        )
    }
}
