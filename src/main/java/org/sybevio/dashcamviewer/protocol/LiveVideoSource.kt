/*
 * A suspending source whose collect passes each VideoEvent to emit; stop is a separate suspending
 * call.
 */
package org.sybevio.dashcamviewer.protocol

interface LiveVideoSource {
    suspend fun collect(emit: suspend (VideoEvent) -> Unit)
    suspend fun stop()
}
