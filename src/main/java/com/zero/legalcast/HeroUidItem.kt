/*
 * Lazy-list item that shows the local remote UID in a hero card with fixed status text.
 */
package com.zero.legalcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HeroUidItem(
	private val myRemoteUid: String,
	private val onCopyUid: () -> Unit,
	private val onOpenSettings: () -> Unit
) {
	@Composable
	operator fun LazyItemScope.invoke() {
		// onCopyUid fills two callback slots of HeroUidCard.
		HeroUidCard(myRemoteUid, "Ready to receive", onCopyUid, onCopyUid, onOpenSettings)
	}

}
