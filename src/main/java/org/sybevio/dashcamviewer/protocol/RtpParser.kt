/*
 * Parses a raw RTP datagram into an RtpPacket. It checks for version 2 and works out the header
 * size from the CSRC count, an optional extension and padding. Any truncated or inconsistent input
 * returns null instead of throwing.
 */
package org.sybevio.dashcamviewer.protocol

object RtpParser {
    fun parse(bytes: ByteArray): RtpPacket? {
        if (bytes.size < 12) return null
        val first = bytes[0].toInt() and 0xff
        if ((first ushr 6) != 2) return null
        // Each CSRC entry takes four bytes. For example, a first byte of 0x82 gives two CSRCs and
        // a 20-byte header.
        val csrcCount = (first and 0x0f) * 4
        val padding = first and 0x20 != 0
        val extension = first and 0x10 != 0
        var headerSize = 12 + csrcCount
        if (headerSize > bytes.size) return null
        if (extension) {
            if (bytes.size < headerSize + 4) return null
            // The extension length counts the 32-bit words that follow its own 4-byte header.
            val words = u16(bytes, headerSize + 2)
            headerSize += 4 + words * 4
            if (headerSize > bytes.size) return null
        }
        var end = bytes.size
        if (padding) {
            // The last byte holds the padding length.
            val pad = bytes.last().toInt() and 0xff
            if (pad == 0 || pad > end - headerSize) return null
            end -= pad
        }
        // At least one payload byte must remain once the header and padding are stripped.
        if (end <= headerSize) return null
        return RtpPacket(
            payloadType = bytes[1].toInt() and 0x7f,
            marker = bytes[1].toInt() and 0x80 != 0,
            sequence = u16(bytes, 2),
            timestamp = u32(bytes, 4),
            payload = bytes.copyOfRange(headerSize, end),
        )
    }

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
    private fun u32(b: ByteArray, i: Int) = ((b[i].toLong() and 0xff) shl 24) or ((b[i + 1].toLong() and 0xff) shl 16) or ((b[i + 2].toLong() and 0xff) shl 8) or (b[i + 3].toLong() and 0xff)
}
