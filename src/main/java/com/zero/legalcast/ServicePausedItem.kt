/*
 * Lazy-list item that warns the service is paused and shows the availability message inside an
 * error-tinted panel.
 */
package com.zero.legalcast

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zero.legalcast.ui.GlowPanel
import com.zero.legalcast.ui.SectionEyebrow

internal class ServicePausedItem(private val appAvailabilityMessage: String) {
	@Composable
	operator fun LazyItemScope.invoke() {
		val error = MaterialTheme.colorScheme.error
		GlowPanel(Modifier.fillMaxWidth(), error) {
			SectionEyebrow("Service paused", MaterialTheme.colorScheme.error)
			// The panel and heading use the theme error color, while the message body uses
			// onSurfaceVariant.
			Text(
				text = appAvailabilityMessage,
				color = MaterialTheme.colorScheme.onSurfaceVariant
			)
		}
	}

}
