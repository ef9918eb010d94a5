/*
 * Column section that lets the user type a remote UID and start a connection to it.
 */
package com.zero.legalcast

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.zeroCyan

/**
 * invoke is a ColumnScope extension, so it can only run inside a Column-style content block.
 */
internal class SearchRemoteCard(private val searchUid: String, private val onSearchUidChange: (String) -> Unit, private val onSearchRemoteUid: () -> Unit) {
	@Composable
	operator fun ColumnScope.invoke() {
		SectionEyebrow("Connect to remote device", zeroCyan)
		val modifier = Modifier.fillMaxWidth()
		// This is a controlled field: it shows searchUid and reports edits through
		// onSearchUidChange. Typed text appears only once the caller feeds a new searchUid back.
		OutlinedTextField(
			value = searchUid,
			onValueChange = onSearchUidChange,
			modifier = modifier,
			label = {
				Text("Remote UID")
			},
			leadingIcon = {
				Icon(Icons.Default.Search, contentDescription = null)
			},
			trailingIcon = {
				Icon(Icons.Default.ContentPaste, contentDescription = null)
			},
			singleLine = true
		)
		// onSearchRemoteUid takes no argument, so the caller reads the UID from its own state.
		GradientActionButton("Connect", onSearchRemoteUid, Modifier.fillMaxWidth())
	}

}
