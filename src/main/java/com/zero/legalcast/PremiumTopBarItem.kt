/*
 * Lazy-list item that draws the top bar, with a title that depends on canRequest.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PremiumTopBarItem(
	private val canRequest: Boolean,
	private val onOpenSettings: () -> Unit
) {
	@Composable
	operator fun LazyItemScope.invoke() {
		// canRequest true picks the first title; false picks the receiver title.
		PremiumTopBar(if (canRequest) "Zero Cast" else "Zero Receiver", onOpenSettings)
	}

}
