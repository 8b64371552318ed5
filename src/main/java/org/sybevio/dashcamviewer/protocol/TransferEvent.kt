/*
 * Progress snapshot: bytes so far, an optional expected total, and a completion flag.
 */
package org.sybevio.dashcamviewer.protocol

data class TransferEvent(
    val bytesTransferred: Long,
    val expectedBytes: Long?,
    val complete: Boolean = false,
)
