/*
 * Suspending socket contract: connect, write bytes, timed nullable read, close.
 */
package org.sybevio.dashcamviewer.protocol

interface CameraSocket {
    suspend fun connect()
    suspend fun write(bytes: ByteArray)
    suspend fun readSome(timeoutMillis: Int): ByteArray?
    suspend fun close()
}
