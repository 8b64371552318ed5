/*
 * Turns RTP packets of one payload type into H.264 NAL units, each prefixed with a four-byte start
 * code. packet() parses each datagram with RtpParser, drops other payload types and checks that
 * sequence numbers follow on. Single NAL units pass straight through, STAP-A aggregates are split
 * into their units, and FU-A fragments build up in the shared fragment field until the end bit
 * arrives. A gap, a malformed packet or an unsupported type discards the pending fragment, so a
 * partly received unit is never emitted.
 */
package org.sybevio.dashcamviewer.protocol

class H264Depacketizer(private val payloadType: Int) {
    private var fragment: ByteArray? = null
    private var lastSequence: Int? = null
    var packetLossDetected = false
        private set
    /** True while an FU-A unit has started and its end piece has not yet arrived. */
    val fragmentPending: Boolean get() = fragment != null

    fun packet(rawRtp: ByteArray): ByteArray? {
        // Reset on every call, so the flag only reports a gap found on this packet.
        packetLossDetected = false
        val packet = RtpParser.parse(rawRtp) ?: run { fragment = null; return null }
        if (packet.payloadType != payloadType) {
            fragment = null
            return null
        }
        lastSequence?.let { expected ->
            if (packet.sequence != (expected + 1) and 0xffff) {
                fragment = null
                packetLossDetected = true
            }
        }
        lastSequence = packet.sequence
        val payload = packet.payload
        // An empty payload returns null but keeps any pending fragment and the updated sequence.
        if (payload.isEmpty()) return null
        // The low five bits of the first payload byte give the NAL type: 1–23 are single units, 24
        // is STAP-A and 28 is FU-A.
        val nalType = payload[0].toInt() and 0x1f
        return when {
            nalType in 1..23 -> START_CODE + payload
            nalType == 24 -> stapA(payload)
            nalType == 28 -> fuA(payload)
            else -> {
                fragment = null
                null
            }
        }
    }

    // STAP-A: a sequence of 16-bit length-prefixed NAL units after the indicator byte.
    private fun stapA(payload: ByteArray): ByteArray? {
        val output = mutableListOf<Byte>()
        var offset = 1
        while (offset < payload.size) {
            // Drops the whole packet if a length field or a unit runs past the end, or if a length
            // is zero.
            if (offset + 2 > payload.size) return null
            val size = ((payload[offset].toInt() and 0xff) shl 8) or (payload[offset + 1].toInt() and 0xff)
            offset += 2
            if (size == 0 || offset + size > payload.size) return null
            output += START_CODE.toList()
            output += payload.copyOfRange(offset, offset + size).toList()
            offset += size
        }
        return output.toByteArray().takeIf { offset == payload.size && output.isNotEmpty() }
    }

    // FU-A: reassembles a NAL unit split across packets using the start (0x80) and end (0x40) bits.
    private fun fuA(payload: ByteArray): ByteArray? {
        if (payload.size < 2) {
            fragment = null
            return null
        }
        val indicator = payload[0].toInt()
        val header = payload[1].toInt()
        // Bit 0x20 is the reserved bit, so a fragment with it set is rejected.
        if (header and 0x20 != 0) {
            fragment = null
            return null
        }
        if (header and 0x80 != 0) {
            // The rebuilt NAL header takes its top three bits from the indicator and its type from
            // the FU header. For example, indicator 0x7C and header 0x85 give 0x65. A start piece
            // also replaces any unfinished fragment.
            fragment = START_CODE + byteArrayOf((((indicator and 0xe0) or (header and 0x1f)).toByte())) + payload.copyOfRange(2, payload.size)
        } else if (fragment == null) {
            // A middle or end piece is ignored when no start piece has been seen.
            return null
        } else {
            fragment = fragment!! + payload.copyOfRange(2, payload.size)
            // Caps reassembly at 16 MiB so that an unending unit cannot grow without bound.
            if (fragment!!.size > MAX_NAL_BYTES) {
                fragment = null
                return null
            }
        }
        // A start piece that also carries the end bit is returned at once.
        if (header and 0x40 != 0) {
            return fragment.also { fragment = null }
        }
        return null
    }

    companion object {
        private const val MAX_NAL_BYTES = 16 * 1024 * 1024
        private val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}
