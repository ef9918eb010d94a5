package com.zero.legalcast.viewer

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize
import com.zero.legalcast.signaling.CastRuntime
import org.webrtc.VideoFrame

@Composable
internal fun LiveViewerIcon(fullscreen: Boolean) {
    Icon(if (fullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, contentDescription = null, tint = Color.White)
}

/**
 * One tap or drag on the shown frame, sent to the caster as positions relative to the frame. A
 * gesture that starts off the picture is dropped; a drag that leaves it ends at its edge.
 */
internal suspend fun AwaitPointerEventScope.liveViewerGesture(frame: Bitmap) {
    val down = awaitFirstDown()
    var last = down
    while (last.pressed) {
        last = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
    }
    val start = framePosition(down.position, size, frame.width, frame.height)
    if (start.x !in 0f..1f || start.y !in 0f..1f) return
    val end = framePosition(last.position, size, frame.width, frame.height)
    CastRuntime.sendViewerGesture(
        start.x,
        start.y,
        end.x.coerceIn(0f, 1f),
        end.y.coerceIn(0f, 1f),
        last.uptimeMillis - down.uptimeMillis
    )
}

/**
 * A point of the view as a fraction of the frame drawn in it with ContentScale.Fit, centred.
 */
internal fun framePosition(position: Offset, view: IntSize, frameWidth: Int, frameHeight: Int): Offset {
    val scale = minOf(view.width / frameWidth.toFloat(), view.height / frameHeight.toFloat())
    return Offset(
        (position.x - (view.width - frameWidth * scale) / 2) / (frameWidth * scale),
        (position.y - (view.height - frameHeight * scale) / 2) / (frameHeight * scale)
    )
}

/**
 * A received frame as an ARGB bitmap (BT.601 YUV to RGB); null when its buffer cannot be read.
 */
internal fun frameBitmap(frame: VideoFrame): Bitmap? {
    val buffer = frame.buffer.toI420() ?: return null
    try {
        val width = buffer.width
        val height = buffer.height
        val pixels = IntArray(width * height)
        val dataY = buffer.dataY
        val dataU = buffer.dataU
        val dataV = buffer.dataV
        for (row in 0 until height) {
            for (column in 0 until width) {
                val y = (dataY.get(row * buffer.strideY + column).toInt() and 0xFF) - 16
                val u = (dataU.get(row / 2 * buffer.strideU + column / 2).toInt() and 0xFF) - 128
                val v = (dataV.get(row / 2 * buffer.strideV + column / 2).toInt() and 0xFF) - 128
                val red = ((298 * y + 409 * v + 128) shr 8).coerceIn(0, 255)
                val green = ((298 * y - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
                val blue = ((298 * y + 516 * u + 128) shr 8).coerceIn(0, 255)
                pixels[row * width + column] = (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    } finally {
        buffer.release()
    }
}
