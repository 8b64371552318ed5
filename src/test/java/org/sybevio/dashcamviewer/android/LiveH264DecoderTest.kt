/*
 * Feeds LiveH264Decoder a stream whose key frames exceed the codec's input buffers, and checks
 * that the smaller frames after them still reach the decoder.
 */
package org.sybevio.dashcamviewer.android

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.Surface
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.sybevio.dashcamviewer.protocol.VideoEvent

@RunWith(RobolectricTestRunner::class)
class LiveH264DecoderTest {
    @Test
    fun framesLargerThanTheInputBufferDoNotStallTheDecoder() {
        val decoded = AtomicInteger()
        // The codec counts each non-empty input it receives as one decoded frame.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { input, output ->
            if (input.hasRemaining()) decoded.incrementAndGet()
            output.put(ByteArray(output.remaining()))
        })
        val start = byteArrayOf(0, 0, 0, 1)
        LiveH264Decoder().use { decoder ->
            decoder.attachSurface(Surface(SurfaceTexture(0)))
            decoder.feed(VideoEvent.Frame(start + byteArrayOf(0x67, 1) + start + byteArrayOf(0x68, 1), 0))
            repeat(20) {
                // Each key frame is 4 + 1 + 100 = 105 bytes, over the 64-byte input buffer; the
                // first frame is 12 bytes and each P frame 6, so 1 + 20 inputs make 21.
                decoder.feed(VideoEvent.Frame(start + byteArrayOf(0x65) + ByteArray(100), 80_000L * it))
                decoder.feed(VideoEvent.Frame(start + byteArrayOf(0x41, 1), 80_000L * it + 40_000))
            }
        }
        // The parameter sets and every P frame; the key frames don't fit the 64-byte buffers.
        assertEquals(21, decoded.get())
    }
}
