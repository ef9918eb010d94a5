/*
 * Value pairing a message with a request id that callers may omit.
 */
package com.zero.legalcast.remotecloud

data class RemoteRequestSendResult(
    val message: String,
    val requestId: String = ""
)
