/*
 * Holds the parsed RTP header fields (payload type, sequence, timestamp and marker) and the
 * payload bytes.
 */
package org.sybevio.dashcamviewer.protocol

data class RtpPacket(
    val payloadType: Int,
    val sequence: Int,
    val timestamp: Long,
    val marker: Boolean,
    val payload: ByteArray,
)
