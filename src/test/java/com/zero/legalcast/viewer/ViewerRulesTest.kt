/*
 * Checks pure viewer rules: turning a WebRTC I420 frame into a bitmap, mapping touch positions
 * into the frame as fitted in the view, and how long RemoteWebRtcRuntime waits for a backend
 * session. The wait test depends on CastRuntime being started and on whether the viewer activity
 * is marked started or stopped.
 */
package com.zero.legalcast.viewer

import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.TestDevice
import com.zero.legalcast.remotecloud.RemoteWebRtcRuntime
import com.zero.legalcast.signaling.CastRuntime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class ViewerRulesTest {
    /**
     * Each channel may differ by up to 3 from the expected value, to allow for rounding in the
     * colour conversion.
     */
    private fun assertColor(red: Int, green: Int, blue: Int, pixel: Int) {
        assertEquals(red.toFloat(), Color.red(pixel).toFloat(), 3f)
        assertEquals(green.toFloat(), Color.green(pixel).toFloat(), 3f)
        assertEquals(blue.toFloat(), Color.blue(pixel).toFloat(), 3f)
    }

    @Test
    fun framesTurnIntoBitmapsWithEachHalfInItsColour() {
        // Red on the left half, blue on the right: each 2x2 block shares its chroma.
        val buffer = JavaI420Buffer.allocate(4, 2)
        buffer.getDataY().put(byteArrayOf(81, 81, 41, 41, 81, 81, 41, 41))
        buffer.getDataU().put(byteArrayOf(90, 240.toByte()))
        buffer.getDataV().put(byteArrayOf(240.toByte(), 110))
        // frameBitmap may return null; the non-null assertion fails the test if it does.
        val bitmap = frameBitmap(VideoFrame(buffer, 0, 0L))!!
        assertEquals(4, bitmap.width)
        assertEquals(2, bitmap.height)
        // Pixel (1,1) is in the left half and pixel (2,0) in the right half.
        assertColor(255, 0, 0, bitmap.getPixel(1, 1))
        assertColor(0, 0, 255, bitmap.getPixel(2, 0))
    }

    @Test
    fun touchesAreRelativeToTheFittedFrame() {
        // A square frame fitted in a wide view stands in its middle.
        val view = IntSize(1000, 500)
        // A 500x500 frame fits a 1000x500 view as 500x500 starting at x=250, so view x=250 maps to
        // 0 and x=750 to 1.
        assertEquals(Offset(0f, 0f), framePosition(Offset(250f, 0f), view, 500, 500))
        // A 100x100 frame is scaled to the same 500x500 area, so the view centre maps to 0.5.
        assertEquals(Offset(0.5f, 0.5f), framePosition(Offset(500f, 250f), view, 100, 100))
        assertEquals(Offset(1f, 1f), framePosition(Offset(750f, 500f), view, 500, 500))
        // Positions outside the frame are not clamped: (100-250)/500 gives -0.3.
        assertEquals(-0.3f, framePosition(Offset(100f, 250f), view, 500, 500).x, 0.001f)
    }

    @Test
    fun viewerWaitsForTheSessionOnlyWhileOpenAndWithinItsBound() {
        val backend = TestDevice.backend()
        try {
            CastRuntime.start(ApplicationProvider.getApplicationContext())
            // The viewer is marked open, so the wait lasts the full bound.
            CastRuntime.markViewerActivityStarted()
            RemoteWebRtcRuntime.sessionWaitMs = 600L
            val started = System.currentTimeMillis()
            assertNull(RemoteWebRtcRuntime.waitForSession("request-1"))
            // With no session, the call returns null after at least the 600 ms bound and well
            // under 10 seconds.
            assertTrue(System.currentTimeMillis() - started in 600L until 10_000L)

            backend.table("zero_remote_sessions") += JSONObject().put("id", "session-1").put("request_id", "request-1")
                .put("viewer_device_id", "viewer").put("caster_device_id", "caster")
            // Once a session row for the request exists, it is found with its caster id.
            assertEquals("caster", RemoteWebRtcRuntime.waitForSession("request-1")?.casterDeviceId)

            CastRuntime.markViewerActivityStopped()
            RemoteWebRtcRuntime.sessionWaitMs = 60_000L
            // With the viewer stopped, null is expected for a request with no session even though
            // the bound is 60 seconds.
            assertNull(RemoteWebRtcRuntime.waitForSession("request-2"))
        } finally {
            backend.stop()
        }
    }
}
