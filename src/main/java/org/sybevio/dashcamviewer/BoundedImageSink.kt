package org.sybevio.dashcamviewer

import java.io.ByteArrayOutputStream

import org.sybevio.dashcamviewer.protocol.TransferSink

/** Buffers a transfer in memory and rejects it once it would grow past [maximumBytes]. */
internal class BoundedImageSink(private val maximumBytes: Int) : TransferSink {
  private val output = ByteArrayOutputStream()
  override suspend fun write(bytes: ByteArray, offset: Int, length: Int) {
    // Checked before writing, so the buffer never exceeds maximumBytes and an oversized chunk is
    // rejected whole.
    require(output.size() + length <= maximumBytes) { "JPEG exceeds the in-memory viewing limit" }
    output.write(bytes, offset, length)
  }
  override suspend fun commit() = Unit
  /**
   * Drops buffered bytes so a failed transfer leaves nothing behind.
   */
  override suspend fun rollback() { output.reset() }
  fun bytes(): ByteArray = output.toByteArray()
  fun size(): Int = output.size()
}
