/*
 * Fixes the app's role as a requester that cannot receive, and derives its label from that.
 */
package com.zero.legalcast

object ZeroAppRole {
    private const val RECEIVER = "RECEIVER"
    private const val REQUESTER = "REQUESTER"

    val label: String get() = if (canRequest) "Cast" else "Receiver"
    val canReceive: Boolean get() = false
    val canRequest: Boolean get() = true
}
