/*
 * Maps the app's remote-cast features onto a Supabase REST (PostgREST) backend. It covers a global
 * config row that can switch the app and its features off, device presence under a public UID,
 * cast requests between devices, Quick Cast trust records, and sessions with WebRTC signals passed
 * through a table. Each request follows the same path: open builds the connection, an optional
 * JSON body is written, and readOrThrow sends it and turns non-2xx replies into readable messages.
 * Callback-style methods run on a new background thread and call back on that thread. The session
 * and signal methods block and throw. A remote cast usually flows as send request, target polls
 * inbox, target responds, session created, then signals polled and marked consumed.
 */
package com.zero.legalcast.remotecloud

import android.os.Build
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.settings.CastQualitySettings
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object SupabaseRemoteRegistry {
    /**
     * These names are used as table paths under /rest/v1. friendlyError and cleanUserMessage match
     * on the same names, or on their zero_ prefix, inside error text, so renaming a table changes
     * which messages users see.
     */
    private const val SESSION_LIMITS_TABLE = "zero_cast_session_limits"
    private const val DAILY_LIMITS_TABLE = "zero_cast_daily_limits"
    private const val DEVICES_TABLE = "zero_devices"
    private const val REQUESTS_TABLE = "zero_remote_requests"
    private const val TRUSTS_TABLE = "zero_remote_trusts"
    private const val SESSIONS_TABLE = "zero_remote_sessions"
    private const val SIGNALS_TABLE = "zero_webrtc_signals"
    private const val CONFIG_TABLE = "zero_app_config"

    /**
     * Builds the public UID, preferring a sanitised custom suffix over one derived from the device
     * id. Example: custom "zero-my_tv!" becomes "ZERO-MY_TV!", then "MY_TV!", then "MY_TV", giving
     * "ZERO-MY_TV". With a blank custom value and device id "a1-b2c3d4e5f6g7", the first ten
     * letters or digits give "ZERO-A1B2C3D4E5". If the device id has no letters or digits either,
     * the result is just "ZERO-".
     */
    fun uidForDevice(localDeviceId: String, customSuffix: String = ""): String {
        val cleanCustom = customSuffix
            .uppercase(Locale.US)
            .removePrefix("ZERO-")
            .filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            .take(24)

        val suffix = cleanCustom.ifBlank {
            localDeviceId.filter { it.isLetterOrDigit() }.take(10).uppercase(Locale.US)
        }

        return "ZERO-$suffix"
    }

    /**
     * Runs fetchAppAvailability on a new thread and spreads the result into positional arguments,
     * with the whole AppAvailability as the last one. The callback runs on that worker thread, so
     * UI code must switch threads itself.
     */
    fun refreshAppAvailability(
        onResult: (Boolean, String, Boolean, String, String, Int, Boolean, Int, String, AppAvailability) -> Unit = { _, _, _, _, _, _, _, _, _, _ -> }
    ) {
        thread(name = "supabase-app-availability") {
            val state = fetchAppAvailability()
            onResult(
                state.enabled,
                state.message,
                state.popupEnabled,
                state.popupTitle,
                state.popupMessage,
                state.popupVersion,
                state.forceUpdate,
                state.minimumVersionCode,
                state.updateUrl,
                state
            )
        }
    }

    /**
     * Never throws. Any failure, including missing configuration, yields an enabled default, so
     * the app stays usable when the backend is unreachable. A missing global row also returns that
     * default and skips both limit lookups.
     */
    fun fetchAppAvailability(): AppAvailability {
        return try {
            ensureConfigured()
            val connection = open("/rest/v1/$CONFIG_TABLE?select=*&id=eq.global&limit=1", "GET")
            val rows = JSONArray(readOrThrow(connection))
            val row = rows.optJSONObject(0) ?: return AppAvailability(true, "Zero is available.")
            // The two limit lookups swallow their own failures. A broken limits table therefore
            // only zeroes or defaults those fields and does not discard the main config row.
            val sessionLimits = fetchSessionLimitsOrDefault()
            val dailyLimits = fetchDailyLimitsOrDefault()

            // Values are clamped into supported ranges. A stored resolution of 480 becomes 720,
            // 4000 becomes 2160, and a stored frame rate of 90 becomes 60. A minimum version code
            // of 0 or less becomes 1.
            AppAvailability(
                row.optBoolean("app_enabled", true),
                row.optString("message", "Zero is temporarily unavailable."),
                row.optBoolean("popup_enabled", false),
                row.optString("popup_title", "Zero"),
                row.optString("popup_message", ""),
                row.optInt("popup_version", 0),
                row.optBoolean("force_update", false),
                row.optInt("minimum_version_code", 1).coerceAtLeast(1),
                row.optString("update_url", ""),
                row.optString("website_url", ""),
                row.optBoolean("remote_cast_enabled", true),
                row.optBoolean("lan_cast_enabled", true),
                row.optBoolean("audio_cast_enabled", true),
                row.optBoolean("remote_control_feature_enabled", true),
                row.optBoolean("default_adaptive_quality", false),
                row.optInt("default_resolution_height", 720).coerceIn(720, 2160),
                row.optInt("default_frames_per_second", 30).coerceIn(15, 60),
                sessionLimits.sessionLimitMinutes,
                dailyLimits.dailyLimitMinutes,
                dailyLimits.resetHours,
                dailyLimits.resetPopupEnabled,
                dailyLimits.resetPopupTitle,
                dailyLimits.resetPopupMessage,
                dailyLimits.resetPopupVersion
            )
        } catch (e: Throwable) {
            AppAvailability(enabled = true, message = "Zero is available.")
        }
    }

    /**
     * Reads the global per-session limit and clamps negative values to 0. Like the daily lookup,
     * it has no configuration check of its own, because it is only reached from
     * fetchAppAvailability after that check passes.
     */
    private fun fetchSessionLimitsOrDefault(): CastSessionLimitConfig {
        return try {
            val connection = open("/rest/v1/$SESSION_LIMITS_TABLE?select=*&id=eq.global&limit=1", "GET")
            val rows = JSONArray(readOrThrow(connection))
            val row = rows.optJSONObject(0) ?: return CastSessionLimitConfig()

            CastSessionLimitConfig(
                sessionLimitMinutes = row.optInt("session_limit_minutes", 0).coerceAtLeast(0)
            )
        } catch (e: Throwable) {
            CastSessionLimitConfig()
        }
    }

    /**
     * Reads the daily limit and reset-popup settings, falling back to CastDailyLimitConfig
     * defaults on a missing row or any error. resetHours is kept at 1 or more, so a stored 0 or -5
     * becomes 1.
     */
    private fun fetchDailyLimitsOrDefault(): CastDailyLimitConfig {
        return try {
            val connection = open("/rest/v1/$DAILY_LIMITS_TABLE?select=*&id=eq.global&limit=1", "GET")
            val rows = JSONArray(readOrThrow(connection))
            val row = rows.optJSONObject(0) ?: return CastDailyLimitConfig()

            CastDailyLimitConfig(
                dailyLimitMinutes = row.optInt("daily_limit_minutes", 0).coerceAtLeast(0),
                resetHours = row.optInt("reset_hours", 24).coerceAtLeast(1),
                resetPopupEnabled = row.optBoolean("reset_popup_enabled", false),
                resetPopupTitle = row.optString("reset_popup_title", "Zero"),
                resetPopupMessage = row.optString("reset_popup_message", ""),
                resetPopupVersion = row.optInt("reset_popup_version", 0).coerceAtLeast(0)
            )
        } catch (e: Throwable) {
            CastDailyLimitConfig()
        }
    }

    /**
     * Upserts this device's row on a worker thread. On success it reports the UID that other users
     * can search for, recomputed with the same uidForDevice rules.
     */
    fun refreshPresence(
        localDeviceId: String,
        customUidSuffix: String,
        trustedIds: Set<String>,
        onResult: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        thread(name = "supabase-presence-refresh") {
            try {
                ensureConfigured()
                upsertPresence(localDeviceId, customUidSuffix, trustedIds)
                onResult("Remote identity online. Your UID is ${uidForDevice(localDeviceId, customUidSuffix)}.")
            } catch (t: Throwable) {
                // The fallback replaces messages that look technical. A duplicate-UID reply still
                // reaches the user as "This UID is already in use on another device."
                onError(cleanUserMessage(t, "Remote connection is not available right now."))
            }
        }
    }

    fun hidePublicPresence(localDeviceId: String, onComplete: () -> Unit = {}) {
        thread(name = "supabase-presence-hide") {
            try {
                ensureConfigured()
                // Clearing uid to JSON null leaves the device row in place, but equality searches
                // on uid no longer match it.
                val connection = open("/rest/v1/$DEVICES_TABLE?device_id=eq.${encode(localDeviceId)}", "PATCH")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(JSONObject().put("uid", JSONObject.NULL).toString())
                }
                readOrThrow(connection)
            } catch (e: Throwable) {
                // Failures are ignored; onComplete still runs.
            } finally {
                // Runs from finally, so callers can chain work such as sign-out regardless of
                // whether the PATCH succeeded.
                onComplete()
            }
        }
    }

    /**
     * Looks a device up by exact UID after trimming and uppercasing, so " zero-ab1 " matches
     * "ZERO-AB1". It reports null when no row matches, when the row has a blank device id, or when
     * the UID belongs to this device.
     */
    fun searchDeviceByUid(
        uid: String,
        localDeviceId: String,
        customUidSuffix: String,
        onResult: (CastDevice?) -> Unit,
        onError: (String) -> Unit
    ) {
        thread(name = "supabase-uid-search") {
            try {
                ensureConfigured()
                val cleanUid = uid.trim().uppercase(Locale.US)
                // This message has none of cleanUserMessage's technical words, so it reaches
                // onError unchanged.
                if (cleanUid.isBlank()) throw IllegalStateException("Enter a UID to search.")

                val connection = open("/rest/v1/$DEVICES_TABLE?select=*&uid=eq.${encode(cleanUid)}&limit=1", "GET")
                val rows = JSONArray(readOrThrow(connection))
                val row = rows.optJSONObject(0)
                if (row == null) {
                    onResult(null)
                    return@thread
                }

                val targetDeviceId = row.optString("device_id")
                if (targetDeviceId.isBlank() || targetDeviceId == localDeviceId) {
                    onResult(null)
                    return@thread
                }

                // A second request checks whether a trust record lets this device Quick Cast to
                // the found one. It matches on this device's id or its current UID. If that
                // request fails, the whole search goes to onError.
                val myUid = uidForDevice(localDeviceId, customUidSuffix)
                onResult(
                    CastDevice(
                        targetDeviceId,
                        row.optString("device_name", "Remote Zero device"),
                        row.optString("uid", cleanUid),
                        0,
                        isTrustedForRemoteQuickCast(localDeviceId, targetDeviceId, myUid),
                        row.optString("platform", "REMOTE")
                    )
                )
            } catch (t: Throwable) {
                onError(cleanUserMessage(t, "UID search failed. Try again."))
            }
        }
    }

    /**
     * Sends a pending request to the target on a worker thread. Every outcome, success or failure,
     * comes back through onResult, and only a success carries the server-assigned request id.
     */
    fun sendRemoteCastRequest(
        targetDeviceId: String,
        targetUid: String,
        requesterId: String,
        requesterUid: String,
        requesterName: String,
        remoteControlRequested: Boolean,
        qualitySettings: CastQualitySettings,
        onResult: (RemoteRequestSendResult) -> Unit
    ) {
        thread(name = "supabase-remote-request") {
            try {
                ensureConfigured()
                // fetchAppAvailability never throws and reports enabled on errors, so this blocks
                // sending only when the server explicitly disables the app. The server's own
                // message is then shown, unless it contains a technical word.
                val availability = fetchAppAvailability()
                if (!availability.enabled) throw IllegalStateException(availability.message)
                // Older pending requests from this requester to the same target are marked expired
                // first. The target's inbox then shows at most one live request from this device.
                expirePendingRequests(requesterId, targetDeviceId)

                val body = JSONArray()
                    .put(
                        JSONObject()
                            .put("requester_id", requesterId)
                            .put("requester_uid", requesterUid.uppercase(Locale.US))
                            .put("requester_name", requesterName)
                            .put("target_device_id", targetDeviceId)
                            .put("target_uid", targetUid.uppercase(Locale.US))
                            .put("remote_control_requested", remoteControlRequested)
                            .put("adaptive_quality", qualitySettings.adaptiveQualityEnabled)
                            .put("requested_resolution", qualitySettings.resolutionHeight)
                            .put("requested_fps", qualitySettings.framesPerSecond)
                            .put("status", "pending")
                    )
                    .toString()

                val connection = open("/rest/v1/$REQUESTS_TABLE", "POST")
                // return=representation makes the insert reply with the created row, which is the
                // only place the generated id comes from. An empty reply makes getJSONObject(0)
                // throw, which lands in the failure branch.
                connection.setRequestProperty("Prefer", "return=representation")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
                val rows = JSONArray(readOrThrow(connection))
                val row = rows.getJSONObject(0)
                onResult(
                    RemoteRequestSendResult(
                        message = "Remote cast request sent to $targetUid.",
                        requestId = row.optString("id")
                    )
                )
            } catch (t: Throwable) {
                onResult(
                    RemoteRequestSendResult(
                        message = cleanUserMessage(t, "Remote cast request failed. Try again.")
                    )
                )
            }
        }
    }

    /**
     * Lists the devices this requester may Quick Cast to, newest trust first. Rows missing a
     * target id or UID are skipped. Each device is marked trusted with platform "REMOTE", whatever
     * the target actually runs.
     */
    fun fetchTrustedRemoteDevices(
        requesterId: String,
        onResult: (List<CastDevice>) -> Unit,
        onError: (String) -> Unit
    ) {
        thread(name = "supabase-remote-trusted-devices") {
            try {
                ensureConfigured()
                val connection = open(
                    "/rest/v1/$TRUSTS_TABLE?select=*&requester_id=eq.${encode(requesterId)}&order=trusted_at.desc",
                    "GET"
                )
                val rows = JSONArray(readOrThrow(connection))
                val devices = buildList {
                    for (index in 0 until rows.length()) {
                        val row = rows.optJSONObject(index) ?: continue
                        val targetDeviceId = row.optString("target_device_id")
                        val targetUid = row.optString("target_uid")
                        if (targetDeviceId.isBlank() || targetUid.isBlank()) continue

                        add(
                            CastDevice(
                                targetDeviceId,
                                row.optString("target_name", "Remote Zero device"),
                                targetUid,
                                0,
                                true,
                                "REMOTE"
                            )
                        )
                    }
                }
                onResult(devices)
            } catch (t: Throwable) {
                onError(cleanUserMessage(t, "Saved devices could not be synced."))
            }
        }
    }

    /**
     * Deletes the trust record for this requester and target pair. Success and failure text both
     * arrive through the single onResult callback, so callers cannot tell them apart by callback
     * alone.
     */
    fun forgetTrustedRemoteDevice(
        requesterId: String,
        targetDeviceId: String,
        onResult: (String) -> Unit
    ) {
        thread(name = "supabase-remote-trust-forget") {
            try {
                ensureConfigured()
                val connection = open(
                    "/rest/v1/$TRUSTS_TABLE?requester_id=eq.${encode(requesterId)}&target_device_id=eq.${encode(targetDeviceId)}",
                    "DELETE"
                )
                readOrThrow(connection)
                onResult("Remote Quick Cast access removed.")
            } catch (t: Throwable) {
                onResult(cleanUserMessage(t, "Quick Cast access could not be removed."))
            }
        }
    }

    /**
     * Writes a trust record directly from the caller's side without going through a request.
     * trustRemoteDevice returns silently when the requester id or UID is blank, and the success
     * message is still reported in that case.
     */
    fun saveQuickCastTrust(
        requesterId: String,
        requesterUid: String,
        targetDeviceId: String,
        targetUid: String,
        onResult: (String) -> Unit = {}
    ) {
        thread(name = "supabase-quick-cast-trust-save") {
            try {
                ensureConfigured()
                trustRemoteDevice(requesterId, requesterUid, targetDeviceId, targetUid)
                onResult("Quick Cast trust saved.")
            } catch (t: Throwable) {
                onResult(cleanUserMessage(t, "Quick Cast trust could not be saved."))
            }
        }
    }

    /**
     * Polls the inbox for requests aimed at this device. It keeps only those still pending and
     * created in the last 15 minutes, newest first, five at most. Older pending rows are left in
     * the table but never shown.
     */
    fun fetchPendingRequests(
        localDeviceId: String,
        onResult: (List<RemoteCastRequest>) -> Unit,
        onError: (String) -> Unit
    ) {
        thread(name = "supabase-remote-inbox") {
            try {
                ensureConfigured()
                // The cutoff is an ISO-8601 UTC string with milliseconds, for example
                // "2024-01-01T11:45:00.000Z" when the time is 12:00. It is URL-encoded because it
                // goes into the query string.
                val freshSince = encode(utcMinutesAgo(15))
                val connection = open(
                    "/rest/v1/$REQUESTS_TABLE?select=*&target_device_id=eq.${encode(localDeviceId)}&status=eq.pending&created_at=gt.$freshSince&order=created_at.desc&limit=5",
                    "GET"
                )
                val rows = JSONArray(readOrThrow(connection))
                val requests = buildList {
                    for (index in 0 until rows.length()) {
                        val row = rows.optJSONObject(index) ?: continue
                        add(
                            RemoteCastRequest(
                                id = row.optString("id"),
                                requesterId = row.optString("requester_id"),
                                requesterUid = row.optString("requester_uid"),
                                requesterName = row.optString("requester_name", "Remote Zero device"),
                                remoteControlRequested = row.optBoolean("remote_control_requested"),
                                qualitySettings = CastQualitySettings(
                                    adaptiveQualityEnabled = row.optBoolean("adaptive_quality", false),
                                    resolutionHeight = row.optInt("requested_resolution", 720).coerceIn(720, 2160),
                                    framesPerSecond = row.optInt("requested_fps", 30).coerceIn(15, 60)
                                )
                            )
                        )
                    }
                }
                // Rows without a request id or requester id cannot be answered or trusted later,
                // so they are dropped after parsing.
                onResult(requests.filter { it.id.isNotBlank() && it.requesterId.isNotBlank() })
            } catch (t: Throwable) {
                onError(cleanUserMessage(t, "Remote requests could not be synced."))
            }
        }
    }

    /**
     * Does its network I/O on the calling thread, so it must not be called from Android's main
     * thread. Any failure, including missing configuration, reads as not trusted.
     */
    fun isRemoteQuickCastTrusted(
        requesterId: String,
        targetDeviceId: String,
        requesterUid: String = ""
    ): Boolean {
        return try {
            ensureConfigured()
            isTrustedForRemoteQuickCast(requesterId, targetDeviceId, requesterUid)
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Answers a request on a worker thread. Denial is allowed even while the app is disabled, but
     * acceptance is refused then.
     */
    fun respondToRemoteRequest(
        request: RemoteCastRequest,
        localDeviceId: String,
        localUid: String,
        accepted: Boolean,
        onResult: (String) -> Unit
    ) {
        thread(name = "supabase-remote-response") {
            try {
                ensureConfigured()
                val availability = fetchAppAvailability()
                if (accepted && !availability.enabled) {
                    throw IllegalStateException(availability.message)
                }
                val payload = JSONObject()
                    .put("status", if (accepted) "accepted" else "denied")
                    .put("responded_at", utcNow())
                    .toString()
                // The status is written before the trust record. If the trust upsert then fails,
                // the request stays accepted on the server while the user sees the failure
                // message.
                val connection = open("/rest/v1/$REQUESTS_TABLE?id=eq.${encode(request.id)}", "PATCH")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(payload) }
                readOrThrow(connection)

                if (accepted) {
                    // Trust runs from the requester to this device. The requester can later Quick
                    // Cast here without sending a new request, because this device is the target.
                    trustRemoteDevice(request.requesterId, request.requesterUid, localDeviceId, localUid)
                }

                onResult(if (accepted) "Remote request approved and Quick Cast saved." else "Remote request denied.")
            } catch (t: Throwable) {
                onResult(cleanUserMessage(t, "Response could not be sent. Try again."))
            }
        }
    }

    /**
     * Blocking and throwing, for a caller that is already off the main thread. It inserts a
     * session in status "starting" that links the request, viewer and caster. getString throws if
     * the returned row lacks any of the three ids.
     */
    fun createSessionForRequest(
        request: RemoteCastRequest,
        casterDeviceId: String,
        casterUid: String
    ): RemoteSession {
        ensureConfigured()
        val availability = fetchAppAvailability()
        if (!availability.enabled) throw IllegalStateException(availability.message)
        val body = JSONArray()
            .put(
                JSONObject()
                    .put("request_id", request.id)
                    .put("viewer_device_id", request.requesterId)
                    .put("caster_device_id", casterDeviceId)
                    .put("viewer_uid", request.requesterUid)
                    .put("caster_uid", casterUid)
                    .put("status", "starting")
            )
            .toString()
        val connection = open("/rest/v1/$SESSIONS_TABLE", "POST")
        connection.setRequestProperty("Prefer", "return=representation")
        connection.doOutput = true
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
        val row = JSONArray(readOrThrow(connection)).getJSONObject(0)
        return RemoteSession(
            id = row.getString("id"),
            viewerDeviceId = row.getString("viewer_device_id"),
            casterDeviceId = row.getString("caster_device_id")
        )
    }

    /**
     * Sets any status string the caller passes. A value the table's check constraint rejects comes
     * back as "Remote session needs an update." through friendlyError.
     */
    fun updateSessionStatus(sessionId: String, status: String) {
        ensureConfigured()
        val connection = open("/rest/v1/$SESSIONS_TABLE?id=eq.${encode(sessionId)}", "PATCH")
        connection.doOutput = true
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(JSONObject().put("status", status).toString())
        }
        readOrThrow(connection)
    }

    /**
     * Returns the newest session between this viewer and caster, or null when none exists. It
     * filters on both device ids, so the viewer and caster order matters.
     */
    fun findLatestSession(viewerDeviceId: String, casterDeviceId: String): RemoteSession? {
        ensureConfigured()
        val connection = open(
            "/rest/v1/$SESSIONS_TABLE?select=*&viewer_device_id=eq.${encode(viewerDeviceId)}&caster_device_id=eq.${encode(casterDeviceId)}&order=created_at.desc&limit=1",
            "GET"
        )
        val row = JSONArray(readOrThrow(connection)).optJSONObject(0) ?: return null
        return RemoteSession(
            id = row.getString("id"),
            viewerDeviceId = row.getString("viewer_device_id"),
            casterDeviceId = row.getString("caster_device_id")
        )
    }

    fun findSessionForRequest(requestId: String): RemoteSession? {
        ensureConfigured()
        // The configuration check runs first. A blank id returns null only when the backend is
        // configured, and throws otherwise.
        if (requestId.isBlank()) return null
        val connection = open(
            "/rest/v1/$SESSIONS_TABLE?select=*&request_id=eq.${encode(requestId)}&order=created_at.desc&limit=1",
            "GET"
        )
        val row = JSONArray(readOrThrow(connection)).optJSONObject(0) ?: return null
        return RemoteSession(
            id = row.getString("id"),
            viewerDeviceId = row.getString("viewer_device_id"),
            casterDeviceId = row.getString("caster_device_id")
        )
    }

    /**
     * Posts one signalling message addressed to a single device in a session. The payload is
     * stored as a nested JSON object, not a string, which fetchSignals relies on when it calls
     * getJSONObject.
     */
    fun sendSignal(
        sessionId: String,
        senderDeviceId: String,
        targetDeviceId: String,
        type: String,
        payload: JSONObject
    ) {
        ensureConfigured()
        val body = JSONArray()
            .put(
                JSONObject()
                    .put("session_id", sessionId)
                    .put("sender_device_id", senderDeviceId)
                    .put("target_device_id", targetDeviceId)
                    .put("signal_type", type)
                    .put("payload", payload)
            )
            .toString()
        val connection = open("/rest/v1/$SIGNALS_TABLE", "POST")
        connection.doOutput = true
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
        readOrThrow(connection)
    }

    /**
     * Returns up to 20 unconsumed signals for this device, oldest first, so offers and candidates
     * keep their order. Signals stay in this result until markSignalConsumed stamps them, so a
     * poller that skips that step receives them again.
     */
    fun fetchSignals(sessionId: String, targetDeviceId: String): List<WebRtcSignal> {
        ensureConfigured()
        val connection = open(
            "/rest/v1/$SIGNALS_TABLE?select=*&session_id=eq.${encode(sessionId)}&target_device_id=eq.${encode(targetDeviceId)}&consumed_at=is.null&order=created_at.asc&limit=20",
            "GET"
        )
        val rows = JSONArray(readOrThrow(connection))
        return buildList {
            for (index in 0 until rows.length()) {
                // getString and getJSONObject throw on a malformed row, which fails the whole
                // fetch rather than skipping that signal.
                val row = rows.getJSONObject(index)
                add(
                    WebRtcSignal(
                        id = row.getString("id"),
                        type = row.getString("signal_type"),
                        payload = row.getJSONObject("payload")
                    )
                )
            }
        }
    }

    /**
     * Stamps consumed_at with the current UTC time, which removes the signal from fetchSignals'
     * consumed_at=is.null filter.
     */
    fun markSignalConsumed(signalId: String) {
        ensureConfigured()
        val connection = open("/rest/v1/$SIGNALS_TABLE?id=eq.${encode(signalId)}", "PATCH")
        connection.doOutput = true
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(JSONObject().put("consumed_at", utcNow()).toString())
        }
        readOrThrow(connection)
    }

    /**
     * Inserts or updates this device's row, keyed on device_id. It refreshes last_seen and the UID
     * on every call. An empty trusted set is stored as an empty string.
     */
    private fun upsertPresence(localDeviceId: String, customUidSuffix: String, trustedIds: Set<String>) {
        val uid = uidForDevice(localDeviceId, customUidSuffix)
        val body = JSONArray()
            .put(
                JSONObject()
                    .put("device_id", localDeviceId)
                    .put("uid", uid)
                    .put("device_name", deviceName())
                    .put("platform", "ANDROID")
                    .put("trusted_requesters", trustedIds.joinToString(","))
                    .put("last_seen", utcNow())
            )
            .toString()
        val connection = open("/rest/v1/$DEVICES_TABLE?on_conflict=device_id", "POST")
        // merge-duplicates together with on_conflict=device_id turns the POST into an upsert. A
        // UID already held by another device_id still fails on the unique index, which
        // friendlyError reports as a UID conflict.
        connection.setRequestProperty("Prefer", "resolution=merge-duplicates")
        connection.doOutput = true
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
        readOrThrow(connection)
    }

    /**
     * Upserts one trust record per requester and target pair. UIDs are stored uppercased so they
     * match the uppercased lookups in isTrustedForRemoteQuickCast. target_name is always this
     * device's own name.
     */
    private fun trustRemoteDevice(requesterId: String, requesterUid: String, targetDeviceId: String, targetUid: String) {
        if (requesterId.isBlank() || requesterUid.isBlank()) return
        val body = JSONArray()
            .put(
                JSONObject()
                    .put("requester_id", requesterId)
                    .put("requester_uid", requesterUid.uppercase(Locale.US))
                    .put("target_device_id", targetDeviceId)
                    .put("target_uid", targetUid.uppercase(Locale.US))
                    .put("target_name", deviceName())
            )
            .toString()
        val connection = open("/rest/v1/$TRUSTS_TABLE?on_conflict=requester_id,target_device_id", "POST")
        connection.setRequestProperty("Prefer", "resolution=merge-duplicates")
        connection.doOutput = true
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
        readOrThrow(connection)
    }

    /**
     * Marks every pending request between the pair as expired. Blank ids return early so the PATCH
     * can never run with a missing filter value. Errors are swallowed so the new request is still
     * sent.
     */
    private fun expirePendingRequests(requesterId: String, targetDeviceId: String) {
        if (requesterId.isBlank() || targetDeviceId.isBlank()) return
        try {
            val connection = open(
                "/rest/v1/$REQUESTS_TABLE?requester_id=eq.${encode(requesterId)}&target_device_id=eq.${encode(targetDeviceId)}&status=eq.pending",
                "PATCH"
            )
            connection.doOutput = true
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(JSONObject().put("status", "expired").toString())
            }
            readOrThrow(connection)
        } catch (e: Throwable) {
            // Cleanup is best-effort.
        }
    }

    /**
     * With a UID, a PostgREST or= filter matches a trust by requester id or by requester UID. A
     * device that changed its id but kept its UID therefore still matches. Example: " zero-ab1 "
     * gives or=(requester_id.eq.<id>,requester_uid.eq.ZERO-AB1). Any returned row means trusted.
     */
    private fun isTrustedForRemoteQuickCast(
        requesterId: String,
        targetDeviceId: String,
        requesterUid: String = ""
    ): Boolean {
        val cleanUid = requesterUid.trim().uppercase(Locale.US)
        val ownerFilter = if (cleanUid.isNotBlank()) {
            "or=(requester_id.eq.${encode(requesterId)},requester_uid.eq.${encode(cleanUid)})"
        } else {
            "requester_id=eq.${encode(requesterId)}"
        }
        val connection = open(
            "/rest/v1/$TRUSTS_TABLE?select=requester_id&$ownerFilter&target_device_id=eq.${encode(targetDeviceId)}&limit=1",
            "GET"
        )
        return JSONArray(readOrThrow(connection)).length() > 0
    }

    private fun open(path: String, method: String): HttpURLConnection {
        // The trailing slash is trimmed so the path, which always starts with "/", never produces
        // a double slash.
        return (URL("${SupabaseConfig.PROJECT_URL.trimEnd('/')}$path")
            .openConnection() as HttpURLConnection)
            .apply {
                requestMethod = method
                // Each timeout is 6 seconds, so one stalled call can block a worker for about 12
                // seconds. Methods that chain several requests, such as sending a request after
                // the availability check, can take several times that.
                connectTimeout = 6000
                readTimeout = 6000
                // The same publishable key is sent as apikey and as the bearer token. The server
                // sees every call with the same credentials rather than as a signed-in user.
                setRequestProperty("apikey", SupabaseConfig.PUBLISHABLE_KEY)
                setRequestProperty("Authorization", "Bearer ${SupabaseConfig.PUBLISHABLE_KEY}")
                setRequestProperty("Content-Type", "application/json")
            }
    }

    /**
     * Reading responseCode sends the request and waits for the reply, so the body must already be
     * written by this point. The stream is chosen by status because getInputStream throws on error
     * codes.
     */
    private fun readOrThrow(connection: HttpURLConnection): String {
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // errorStream can be null, for example when an error reply has no body. That case becomes
        // an empty string, so friendlyError falls back to matching on the status code.
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Throws only after the body is fully read and the stream closed. The error text passed
        // upward is the friendly version, never the raw body.
        if (status !in 200..299) throw IllegalStateException(friendlyError(status, body))
        return body
    }

    /**
     * Blank URL or key throws a message with no technical words, so callers show it as-is.
     * fetchAppAvailability and isRemoteQuickCastTrusted swallow it instead.
     */
    private fun ensureConfigured() {
        if (SupabaseConfig.PROJECT_URL.isBlank() || SupabaseConfig.PUBLISHABLE_KEY.isBlank()) {
            throw IllegalStateException("Remote connection is not configured.")
        }
    }

    /**
     * Checks run in order and the first match wins. A 403 whose body mentions row-level security
     * becomes "Remote access is not ready yet." rather than "Remote access denied." A 409 whose
     * body contains "duplicate key" and "uid" becomes the UID-in-use message.
     */
    private fun friendlyError(status: Int, body: String): String {
        return when {
            status == 404 -> "Remote connection is not ready yet."
            body.contains("zero_devices_uid_unique_idx", ignoreCase = true) ||
                (body.contains("duplicate key", ignoreCase = true) && body.contains("uid", ignoreCase = true)) ->
                "This UID is already in use on another device."
            body.contains("violates row-level security", ignoreCase = true) ||
                body.contains("zero_remote_trusts", ignoreCase = true) ->
                "Remote access is not ready yet."
            body.contains("zero_remote_sessions_status_check", ignoreCase = true) ->
                "Remote session needs an update."
            status == 401 || status == 403 -> "Remote access denied."
            else -> "Remote connection error. Try again."
        }
    }

    /**
     * Shows the error's own message unless it is blank or contains a technical word. Example:
     * "HTTP 500" gives the fallback, while "Remote access denied." passes through. Any server
     * message containing "table" or "zero_" is also replaced.
     */
    private fun cleanUserMessage(error: Throwable, fallback: String): String {
        val message = error.message.orEmpty()
        val technical = listOf("supabase", "backend", "table", "sql", "http", "zero_")
        return if (message.isBlank() || technical.any { message.contains(it, ignoreCase = true) }) fallback else message
    }

    private fun utcNow(): String {
        return formatUtc(Date())
    }

    /**
     * The subtraction uses Long arithmetic, because the minutes value is multiplied by a Long
     * constant.
     */
    private fun utcMinutesAgo(minutes: Int): String {
        return formatUtc(Date(System.currentTimeMillis() - minutes * 60_000L))
    }

    /**
     * A new formatter is built per call, so the worker threads never share a SimpleDateFormat
     * instance. The time zone is forced to UTC so the literal Z suffix is accurate.
     */
    private fun formatUtc(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(date)
    }

    /**
     * Joins the manufacturer and model, for example "Google Pixel 7". It falls back to "Android
     * device" only when both are blank.
     */
    internal fun deviceName(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android device" }

    /**
     * Form-encodes a value for use inside query filters, so characters such as "," or "&" in ids
     * cannot split the PostgREST filter.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
