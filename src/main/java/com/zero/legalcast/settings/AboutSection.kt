/*
 * Shows fixed status rows about the app and a full-width button that opens the website held in
 * websiteUrl. Problems are reported through the shared message state instead of being thrown.
 */
package com.zero.legalcast.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.AboutSection(
    context: Context,
    websiteUrl: MutableState<String>,
    message: MutableState<String>,
) {
    StatusLine("App version", "0.5.0-requester")
    StatusLine("Developer", "Sam Example Rivera")
    StatusLine("Privacy", "Secured")
    StatusLine("Licenses", "Qwner Sam")
    Button(
        onClick = {
            if (websiteUrlValue(websiteUrl).isBlank()) {
                setMessage(message, "Website link is not available yet.")
            } else {
                // Links without a scheme are opened over HTTPS
                val target = if (websiteUrlValue(websiteUrl).startsWith("http://") || websiteUrlValue(websiteUrl).startsWith("https://")) {
                    websiteUrlValue(websiteUrl)
                } else {
                    "https://${websiteUrlValue(websiteUrl)}"
                }
                // runCatching catches any exception from startActivity, such as no installed app
                // handling the view intent, and turns it into a message instead of a crash.
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                }.onFailure {
                    setMessage(message, "Could not open website link.")
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        content = openWebsiteLabel(),
    )
}
