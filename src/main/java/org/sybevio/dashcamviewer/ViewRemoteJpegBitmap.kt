/*
 * Downloads one remote image fully into memory, with the sink capping it at 16 MiB, then decodes
 * the buffered bytes into a bitmap.
 */
package org.sybevio.dashcamviewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import org.sybevio.dashcamviewer.protocol.A13Client
import org.sybevio.dashcamviewer.protocol.RemoteMedia

internal suspend fun viewRemoteJpegBitmap(client: A13Client, media: RemoteMedia): Bitmap {
  val sink = BoundedImageSink(16 * 1024 * 1024)
  client.download(media, sink).collect(IgnoringTransferCollector)
  // A null decode result fails with this message as an IllegalStateException.
  return checkNotNull(BitmapFactory.decodeByteArray(sink.bytes(), 0, sink.size())) {
    "Camera returned an unsupported image"
  }
}
