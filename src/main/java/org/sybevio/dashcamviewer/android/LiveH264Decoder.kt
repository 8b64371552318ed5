/*
 * Feeds an H.264 stream into a MediaCodec decoder that draws straight onto an attached Surface,
 * one frame per call. feed scans each frame for SPS and PPS NAL units and keeps the latest of
 * each. tryStart builds the codec only once a surface and both sets exist, and passes the sets in
 * as codec-specific data. All public methods and the codec helpers lock on the instance, so one
 * thread at a time changes the codec, surface and parameter sets. A surface change tears the codec
 * down but keeps the stored sets, so decoding can restart without waiting for new ones.
 */
package org.sybevio.dashcamviewer.android

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import org.sybevio.dashcamviewer.protocol.VideoEvent

/** Decodes inline H.264 frames onto the attached surface. */
class LiveH264Decoder : AutoCloseable {
    @Volatile private var surface: Surface? = null
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    private var codec: MediaCodec? = null
    private val closed = AtomicBoolean(false)

    @Synchronized
    fun attachSurface(value: Surface?) {
        // The check is by identity, so attaching the same surface again keeps the running codec.
        // Any other value, null included, discards the codec, because it was configured with the
        // old surface.
        if (surface === value) return
        surface = value
        resetCodec()
        tryStart()
    }

    @Synchronized
    fun feed(event: VideoEvent.Frame) {
        if (closed.get()) return
        val nals = splitNals(event.bytes)
        for (nal in nals) {
            // The low five bits of a NAL's first byte hold its H.264 type: 7 is SPS and 8 is PPS,
            // and a later set replaces an earlier one.
            when (nal.firstOrNull()?.toInt()?.and(0x1F)) {
                7 -> sps = nal
                8 -> pps = nal
            }
        }
        tryStart()
        val active = codec ?: return
        // Waits up to 5000 microseconds for a free input buffer. If none comes, the frame is not
        // queued, but output below is still drained.
        val input = active.dequeueInputBuffer(5_000)
        if (input >= 0) {
            val buffer = active.getInputBuffer(input) ?: return
            buffer.clear()
            if (event.bytes.size > buffer.remaining()) {
                // A frame that does not fit is dropped, and the buffer goes back to the codec empty.
                active.queueInputBuffer(input, 0, 0, event.presentationTimeUs, 0)
                return
            }
            // The whole frame is queued as one buffer, start codes and any parameter sets
            // included, rather than the split NALs.
            buffer.put(event.bytes)
            // Type 5 is an IDR slice, so a frame containing one is flagged as a key frame.
            val keyFrame = nals.any { it.firstOrNull()?.toInt()?.and(0x1F) == 5 }
            active.queueInputBuffer(
                input,
                0,
                event.bytes.size,
                event.presentationTimeUs,
                if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
            )
        }
        val info = MediaCodec.BufferInfo()
        // Drains output without waiting, and releases each ready buffer with render set to true so
        // it is drawn on the surface.
        var output = active.dequeueOutputBuffer(info, 0)
        while (output >= 0) {
            active.releaseOutputBuffer(output, true)
            output = active.dequeueOutputBuffer(info, 0)
        }
    }

    @Synchronized
    private fun tryStart() {
        // The codec is created only once a surface and both parameter sets are present, and never
        // after close. Later calls are no-ops until a reset.
        if (closed.get() || codec != null || surface == null || sps == null || pps == null) return
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)
            val start = byteArrayOf(0, 0, 0, 1)
            // splitNals strips start codes, so a 4-byte start code is put back before the SPS
            // (csd-0) and the PPS (csd-1).
            format.setByteBuffer("csd-0", ByteBuffer.wrap(start + sps!!))
            format.setByteBuffer("csd-1", ByteBuffer.wrap(start + pps!!))
            // A codec that fails to configure or start is released before the failure goes on.
            try { configure(format, surface, null, 0); start() } catch (t: Throwable) { release(); throw t }
        }
    }

    @Synchronized
    private fun resetCodec() {
        codec?.let { active ->
            runCatching { active.stop() }
            runCatching { active.release() }
        }
        codec = null
    }

    @Synchronized
    override fun close() {
        // compareAndSet lets the teardown run only once. After it, feed returns early and tryStart
        // never builds another codec.
        if (closed.compareAndSet(false, true)) resetCodec()
    }

    /**
     * Finds Annex B start codes and returns the bytes between them without the codes. For example,
     * 00 00 00 01 67 AA 00 00 01 68 BB gives starts [0, 6] and units [67 AA] and [68 BB]. Input
     * with no start code is returned whole as one unit.
     */
    private fun splitNals(bytes: ByteArray): List<ByteArray> {
        val starts = mutableListOf<Int>()
        var index = 0
        while (index + 3 < bytes.size) {
            if (
                bytes[index].toInt() == 0 && bytes[index + 1].toInt() == 0 &&
                bytes[index + 2].toInt() == 0 && bytes[index + 3].toInt() == 1
            ) {
                starts += index
                index += 4
            } else if (
                index + 2 < bytes.size && bytes[index].toInt() == 0 &&
                bytes[index + 1].toInt() == 0 && bytes[index + 2].toInt() == 1
            ) {
                starts += index
                index += 3
            } else {
                index += 1
            }
        }
        if (starts.isEmpty()) return listOf(bytes)
        return starts.indices.mapNotNull { current ->
            val prefix = if (bytes[starts[current] + 2].toInt() == 0) 4 else 3
            val start = starts[current] + prefix
            val end = starts.getOrNull(current + 1) ?: bytes.size
            // Empty units, such as two adjacent start codes, are dropped.
            if (end > start) bytes.copyOfRange(start, end) else null
        }
    }
}
