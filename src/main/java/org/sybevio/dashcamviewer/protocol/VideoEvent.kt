/*
 * A video event is either a frame's bytes with its presentation timestamp, or a failure with a
 * reason.
 */
package org.sybevio.dashcamviewer.protocol

sealed interface VideoEvent {
    data class Frame(val bytes: ByteArray, val presentationTimeUs: Long) : VideoEvent
    data class Failure(val reason: String) : VideoEvent
}
