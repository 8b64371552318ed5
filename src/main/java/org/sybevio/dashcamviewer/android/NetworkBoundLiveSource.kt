/*
 * Runs one RTSP session over a single camera socket: OPTIONS, DESCRIBE, SETUP with TCP-interleaved
 * channels, and PLAY, then emits H.264 frames built from RTP packets on channel 0. RtspReader
 * splits the incoming bytes into either interleaved binary packets or RTSP responses. request()
 * writes a request and discards events until the response with its CSeq arrives. The socket,
 * stopped flag, session id, CSeq counter and track URL are shared with stop() and closeSocket().
 * stop() raises the flag before closing the socket, so the read error that follows ends collect()
 * without a Failure event. Every ten seconds an OPTIONS keepalive and an HTTP recording check also
 * run.
 */
package org.sybevio.dashcamviewer.android

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.sybevio.dashcamviewer.protocol.CameraSocket
import org.sybevio.dashcamviewer.protocol.CameraTransport
import org.sybevio.dashcamviewer.protocol.H264Depacketizer
import org.sybevio.dashcamviewer.protocol.LiveVideoSource
import org.sybevio.dashcamviewer.protocol.RtpParser
import org.sybevio.dashcamviewer.protocol.RtpTimestampClock
import org.sybevio.dashcamviewer.protocol.VideoEvent

/**
 * Continuous RTSP/TCP live stream from the camera. Track URLs resolved from the SDP must stay on
 * the camera address on port 554.
 */
class NetworkBoundLiveSource(private val transport: CameraTransport) : LiveVideoSource {
    /**
     * Volatile because stop() and the finally block in collect() may touch it from different
     * coroutines.
     */
    @Volatile private var socket: CameraSocket? = null
    /**
     * Serves as the read loop's exit condition and tells expected socket errors apart from real
     * failures.
     */
    @Volatile private var stopped = false
    /**
     * Pre-incremented for every request and TEARDOWN, so the first request carries CSeq 1.
     */
    private var cseq = 0
    /**
     * Set after SETUP, added as a Session header to each later request, and cleared by
     * closeSocket().
     */
    @Volatile private var sessionId: String? = null
    private val streamBase = "rtsp://${A13CameraAddress.HOST}:554/"
    /**
     * After DESCRIBE this holds the resolved track URL, which is used for SETUP, PLAY, keepalives
     * and TEARDOWN.
     */
    @Volatile private var baseUrl = streamBase

    override suspend fun collect(emit: suspend (VideoEvent) -> Unit) {
        // Socket I/O runs on Dispatchers.IO. A failure after stop() is the expected end of the
        // stream and is not reported as a Failure event.
        withContext(Dispatchers.IO) {
            // Reset so collect() can run again after an earlier stop(), from the stream base rather
            // than the track URL the last run resolved.
            stopped = false
            baseUrl = streamBase
            // This runs outside the try, so a failure here propagates to the caller instead of
            // becoming a Failure event.
            val connected = transport.openSocket()
            socket = connected
            val reader = RtspReader(connected)
            try {
                connected.connect()

                // The OPTIONS response is read but its status is ignored.
                request(reader, "OPTIONS", baseUrl)
                val describe = request(reader, "DESCRIBE", baseUrl, "Accept: application/sdp\r\n")
                val description = String(describe.third, Charsets.UTF_8)
                // Splits the SDP at each media line and keeps the first block starting with "video
                // ". Session-level lines before the first m= are never searched.
                val video = description.split(Regex("(?m)^m="))
                    .firstOrNull { it.startsWith("video ") }
                    ?: error("Camera did not advertise video")
                // For example, "a=rtpmap:96 H264/90000" gives payload type 96.
                val payloadType = Regex("(?im)^a=rtpmap:(\\d+)\\s+H264/90000")
                    .find(video)?.groupValues?.get(1)?.toIntOrNull()
                    ?: error("Camera did not advertise H.264 at 90 kHz")
                val control = Regex("(?im)^a=control:([^\\r\\n]+)")
                    .find(video)?.groupValues?.get(1)?.trim()
                    ?: error("Video control track was missing")
                baseUrl = safeTrackUrl(describe.second["content-base"] ?: baseUrl, control)

                // Requests RTP on channel 0 and RTCP on channel 1 of this same TCP connection.
                val setup = request(reader, "SETUP", baseUrl, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n")
                // Only the SETUP status is checked; a non-200 status throws and becomes a Failure
                // event.
                check(setup.first == 200)
                // A header such as "abc123;timeout=60" yields just "abc123".
                sessionId = setup.second["session"]?.substringBefore(';') ?: error("RTSP session header missing")
                request(reader, "PLAY", baseUrl, "Range: npt=0.000-\r\n")

                // Each comma-separated base64 NAL unit from sprop-parameter-sets is emitted with
                // timestamp 0 before any media. A 4-byte Annex B start code is prepended only when
                // the unit lacks one.
                Regex("(?im)sprop-parameter-sets=([^;\\r\\n]+)").find(video)?.groupValues?.get(1)?.split(',')?.forEach { encoded ->
                    val value = Base64.decode(encoded, Base64.DEFAULT)
                    emit(
                        VideoEvent.Frame(
                            if (value.size >= 4 && value.copyOfRange(0, 4).contentEquals(byteArrayOf(0, 0, 0, 1))) value
                            else byteArrayOf(0, 0, 0, 1) + value,
                            0,
                        ),
                    )
                }

                val depacketizer = H264Depacketizer(payloadType)
                val clock = RtpTimestampClock()
                var lastKeepAlive = System.nanoTime()
                // Starts true so nothing is emitted until a frame containing an IDR slice arrives.
                var awaitingIdr = true
                while (!stopped) {
                    val event = reader.nextEvent()
                    val channel = event.channel
                    if (channel != null) {
                        // RTP arrives on interleaved channel 0 as requested in SETUP.
                        if (channel == 0) {
                            val packet = RtpParser.parse(event.bytes)
                            val frame = depacketizer.packet(event.bytes)
                            // Packet loss reported by the depacketizer also forces waiting for the
                            // next IDR.
                            if (depacketizer.packetLossDetected) awaitingIdr = true
                            // A null frame while an FU-A unit is still being assembled is no loss.
                            if (packet == null || (frame == null && !depacketizer.fragmentPending) || packet.payloadType != payloadType) {
                                // An unusable packet forces a resync on the next IDR frame.
                                awaitingIdr = true
                            } else if (frame != null) {
                                if (hasIdr(frame)) awaitingIdr = false
                                // Frames that arrive after loss but before an IDR are dropped.
                                if (!awaitingIdr) emit(VideoEvent.Frame(frame, clock.toMicroseconds(packet.timestamp)))
                            }
                        }
                    } else if (event.code != 200) {
                        error("RTSP keepalive failed (${event.code})")
                    }

                    // The threshold is 10 seconds in nanoseconds. It is checked only after an
                    // event arrives, so the gap can be longer.
                    if (System.nanoTime() - lastKeepAlive >= 10_000_000_000L) {
                        // While waiting for this response, request() discards any RTP packets that
                        // arrive.
                        request(reader, "OPTIONS", baseUrl)
                        // Throws if the camera is no longer recording, which ends the stream with
                        // a Failure event.
                        checkRecording()
                        lastKeepAlive = System.nanoTime()
                    }
                }
            } catch (throwable: CancellationException) {
                // Marks the stream stopped so nothing is reported, then rethrows to keep coroutine
                // cancellation intact.
                stopped = true
                throw throwable
            } catch (throwable: Throwable) {
                // The message is capped at 160 characters; errors after stop() are swallowed.
                if (!stopped) emit(VideoEvent.Failure(throwable.message?.take(160) ?: "Live stream failed"))
            } finally {
                // NonCancellable lets the TEARDOWN write and the close still run when collect() is
                // cancelled.
                withContext(NonCancellable) { closeSocket(bestEffortTeardown = true) }
            }
        }
    }

    override suspend fun stop() {
        // Flag first so collect() treats the resulting socket error as the end of the stream.
        stopped = true
        closeSocket(bestEffortTeardown = true)
    }

    private suspend fun checkRecording() {
        val response = transport.get("/app/getparamvalue", listOf("param" to "rec"))
        if (response.status != 200) error("Recording status check failed")
        // Expects a JSON body shaped like {"info":{"value":1}}. Any value other than integer 1, or
        // a missing field, throws.
        val root = Json.parseToJsonElement(String(response.body, Charsets.UTF_8)).jsonObject
        val info = root["info"]?.jsonObject ?: error("Recording status unavailable")
        val value = info["value"]?.jsonPrimitive?.intOrNull
        if (value != 1) error("Camera recording stopped; live view ended")
    }

    private suspend fun request(
        reader: RtspReader,
        method: String,
        target: String,
        extra: String = "",
    ): Triple<Int, Map<String, String>, ByteArray> {
        val sequence = ++cseq
        // Empty before SETUP, so OPTIONS and DESCRIBE carry no Session header.
        val session = sessionId?.let { "Session: $it\r\n" }.orEmpty()
        val rawRequest =
            "$method $target RTSP/1.0\r\nCSeq: $sequence\r\nUser-Agent: DashcamViewer\r\n$session$extra\r\n"
                .toByteArray(Charsets.UTF_8)
        // Throws if the socket was already cleared by stop(); collect() then treats the error as
        // the stream's end.
        socket!!.write(rawRequest)
        while (true) {
            val event = reader.nextEvent()
            // Interleaved packets and responses with other CSeq values are skipped.
            if (event.channel == null && event.cseq == sequence) return Triple(event.code, event.headers, event.bytes)
        }
    }

    private suspend fun closeSocket(bestEffortTeardown: Boolean) {
        // Clearing the field first makes a second call, from stop() or from the finally block,
        // return early.
        val connected = socket ?: return
        socket = null
        // TEARDOWN is written only when a session exists; its response is never read and write
        // errors are ignored.
        if (bestEffortTeardown) runCatching {
            val activeSession = sessionId
            if (activeSession != null) {
                val sequence = ++cseq
                connected.write(
                    "TEARDOWN $baseUrl RTSP/1.0\r\nCSeq: $sequence\r\nSession: $activeSession\r\n\r\n"
                        .toByteArray(Charsets.UTF_8),
                )
            }
        }
        sessionId = null
        runCatching { connected.close() }
    }

    private fun safeTrackUrl(contentBase: String, control: String): String {
        // A relative control is resolved against the base path, while an absolute one replaces it;
        // both are then checked.
        val uri = URI(contentBase).resolve(control)
        // A port of -1 means the URL gave no explicit port.
        require(
            uri.scheme == "rtsp" && uri.host == A13CameraAddress.HOST &&
                (uri.port == -1 || uri.port == 554),
        ) { "Camera returned an unexpected RTSP control host" }
        return uri.toString()
    }

    /**
     * Scans for 4-byte start codes and reads the low 5 bits of the following NAL header; type 5 is
     * an IDR slice. For example, header 0x65 masked with 0x1f gives 5. 3-byte start codes are not
     * matched.
     */
    private fun hasIdr(frame: ByteArray): Boolean {
        var index = 0
        while (index + 4 < frame.size) {
            if (
                frame[index] == 0.toByte() && frame[index + 1] == 0.toByte() &&
                frame[index + 2] == 0.toByte() && frame[index + 3] == 1.toByte()
            ) {
                if (frame[index + 4].toInt() and 0x1f == 5) return true
                index += 5
            } else index++
        }
        return false
    }

    /**
     * channel is non-null for interleaved data, with bytes holding the packet. It is null for
     * responses, with bytes holding the body. A cseq of -1 never matches a request, because
     * sequences start at 1.
     */
    private data class RtspEvent(
        val channel: Int?,
        val bytes: ByteArray,
        val code: Int = 0,
        val cseq: Int = -1,
        val headers: Map<String, String> = emptyMap(),
    )

    /**
     * Keeps surplus socket bytes in buffer between reads, so consecutive events can share one
     * read.
     */
    private class RtspReader(private val socket: CameraSocket) {
        private val buffer = ByteArrayOutputStream()

        suspend fun nextEvent(): RtspEvent {
            // The '$' byte starts an interleaved frame; any other byte is the first byte of a
            // status line.
            val marker = readExact(1)[0].toInt() and 0xff
            if (marker == '$'.code) {
                val header = readExact(3)
                val channel = header[0].toInt() and 0xff
                // The length is big-endian over two bytes, so 0x05 0xDC gives 1500.
                val length = ((header[1].toInt() and 0xff) shl 8) or (header[2].toInt() and 0xff)
                require(length <= 65535)
                return RtspEvent(channel, readExact(length))
            }

            val statusLine = ByteArray(1) { marker.toByte() } + readLine()
            require(String(statusLine, Charsets.US_ASCII).startsWith("RTSP/1.0 ")) { "Invalid RTSP response" }
            // "RTSP/1.0 200 OK" splits into tokens whose second is "200".
            val code = String(statusLine, Charsets.US_ASCII).split(' ').getOrNull(1)?.toIntOrNull()
                ?: error("Invalid RTSP response status")
            val headers = linkedMapOf<String, String>()
            var lines = 0
            // Reads at most 100 header lines and stops at the blank line that ends the headers.
            while (lines++ < 100) {
                val line = readLine()
                if (line.isEmpty()) break
                val text = String(line, Charsets.US_ASCII)
                val separator = text.indexOf(':')
                require(separator > 0) { "Malformed RTSP header" }
                // Names are lowercased for lookup; with duplicate names, the last value wins.
                headers[text.substring(0, separator).lowercase(Locale.ROOT)] = text.substring(separator + 1).trim()
            }
            require(lines <= 101) { "Too many RTSP headers" }
            // With no Content-Length header, the body is empty.
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            require(length in 0..1_048_576) { "Oversized RTSP response" }
            return RtspEvent(null, readExact(length), code, headers["cseq"]?.toIntOrNull() ?: -1, headers)
        }

        private suspend fun readLine(): ByteArray {
            val output = ByteArrayOutputStream()
            while (true) {
                // Throws once a line reaches 8192 bytes without a newline.
                check(output.size() < 8192) { "RTSP line too long" }
                val value = readExact(1)[0]
                if (value == '\n'.code.toByte()) break
                output.write(value.toInt())
            }
            val bytes = output.toByteArray()
            // Strips a trailing CR, so both CRLF and bare LF line endings are accepted.
            return if (bytes.isNotEmpty() && bytes.last() == '\r'.code.toByte()) bytes.copyOf(bytes.size - 1) else bytes
        }

        private suspend fun readExact(length: Int): ByteArray {
            while (buffer.size() < length) buffer.write(socket.readSome(5000))
            val current = buffer.toByteArray()
            // Returns the first length bytes and puts the remainder back into the buffer for the
            // next call.
            return current.copyOfRange(0, length).also {
                buffer.reset()
                if (current.size > length) buffer.write(current, length, current.size - length)
            }
        }
    }
}
