/*
 * Suspending destination for transferred bytes; by default, write takes the whole array.
 */
package org.sybevio.dashcamviewer.protocol

interface TransferSink {
    suspend fun write(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size)
    suspend fun commit()
    suspend fun rollback()
}
