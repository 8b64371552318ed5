package org.sybevio.dashcamviewer.protocol

class RtpTimestampClock {
    private var previous: Long? = null
    private var wraps = 0L

    // Unwraps the 32-bit RTP timestamp and converts 90 kHz ticks to microseconds.
    fun toMicroseconds(timestamp: Long): Long {
        val normalized = timestamp and 0xffff_ffffL
        previous?.let { last ->
            if (last - normalized > 0x8000_0000L) wraps++
            else if (normalized - last > 0x8000_0000L && wraps > 0) wraps--
        }
        previous = normalized
        // 90 ticks equal 1000 microseconds.
        return ((wraps shl 32) + normalized) * 1_000_000L / 90_000L
    }
}
