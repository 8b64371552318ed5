/*
 * Streams one downloaded media file into a MediaStore row that stays pending until commit checks
 * it and publishes it. Construction derives the MIME type, collection and folder from the
 * extension, inserts the pending row under a unique name, reports its URI through onPendingUri and
 * opens an output stream. write appends bytes and keeps the first 64 of them. commit checks the
 * byte count against expectedLength and the leading bytes against the file type, then clears the
 * pending flag and reports the file through onPublished. The caller ends each transfer with commit
 * or rollback.
 */
package org.sybevio.dashcamviewer.android

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.sybevio.dashcamviewer.protocol.TransferSink

/** Writes one complete download through a pending MediaStore row and publishes it on commit. */
class MediaStoreTransferSink(
    context: Context,
    displayName: String,
    private val expectedLength: Long?,
    private val onPendingUri: (String?) -> Unit,
    private val onPublished: suspend (OwnedDownload) -> Unit,
) : TransferSink {

    private val resolver = context.applicationContext.contentResolver
    private val extension = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    private val isImage = extension == "jpg"
    /**
     * Properties initialize in declaration order before init, so an unsupported or missing
     * extension throws before any row is inserted.
     */
    private val mime = when (extension) {
        "ts" -> "video/mp2t"
        "jpg" -> "image/jpeg"
        "mp4" -> "video/mp4"
        "mov" -> "video/quicktime"
        else -> error("Unsupported media extension")
    }

    private val collection =
        if (isImage) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    private val relativePath = if (isImage) "Pictures/DashcamViewer" else "Movies/DashcamViewer"
    private val name = collisionSafeName(displayName)
    private val uri: Uri
    private val output: OutputStream
    private var bytes = 0L
    /**
     * Holds at most the first 64 bytes written, which is all that validSignature examines.
     */
    private val prefix = ByteArray(64)
    private var prefixSize = 0
    private var finished = false

    fun pendingUri(): Uri = uri

    init {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        uri = resolver.insert(collection, values)
            ?: error("Could not create a pending media row")
        onPendingUri(uri.toString())
        // If the stream cannot be opened, the row just inserted is deleted, although onPendingUri
        // has already received its URI.
        output = resolver.openOutputStream(uri, "w") ?: run {
            resolver.delete(uri, null, null)
            error("Could not open pending media row")
        }
    }

    override suspend fun write(bytes: ByteArray, offset: Int, length: Int) = withContext(Dispatchers.IO) {
        check(!finished)
        require(offset >= 0 && length >= 0 && offset + length <= bytes.size)
        // Copies only while the prefix has room. With 60 bytes kept and a 10-byte write, 4 more
        // are kept, and later writes keep none.
        val copied = minOf(length, prefix.size - prefixSize)
        if (copied > 0) {
            bytes.copyInto(prefix, destinationOffset = prefixSize, startIndex = offset, endIndex = offset + copied)
            prefixSize += copied
        }
        output.write(bytes, offset, length)
        // Qualified because the bytes parameter shadows the running count.
        this@MediaStoreTransferSink.bytes += length
    }

    override suspend fun commit() = withContext(Dispatchers.IO) {
        check(!finished)
        // A null expectedLength skips the length check, leaving only the signature check.
        if (expectedLength != null && bytes != expectedLength) error("Incomplete download")
        if (!validSignature()) error("Downloaded file signature did not match its type")
        output.flush()
        output.close()
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        if (resolver.update(uri, values, null, null) != 1) {
            error("Could not publish completed file")
        }
        // finished is set only after the row is published, so if any step above throws, a later
        // rollback still closes the stream and deletes the row.
        finished = true
        onPublished(OwnedDownload(uri.toString(), name, mime, System.currentTimeMillis()))
        // The pending URI is cleared only after onPublished returns.
        onPendingUri(null)
    }

    override suspend fun rollback() = withContext(Dispatchers.IO) {
        // After a successful commit or an earlier rollback, this returns at once, so repeated
        // calls are harmless.
        if (finished) return@withContext
        finished = true
        runCatching { output.close() }
        // The pending URI is cleared only if the delete did not throw.
        if (runCatching { resolver.delete(uri, null, null) }.isSuccess) {
            onPendingUri(null)
        }
    }

    private fun validSignature(): Boolean {
        // Only the bytes actually captured are checked: a first byte of 0x47 for ts, "ftyp" at
        // bytes 4 to 7 for mp4 and mov, and FF D8 FF for jpg. A file shorter than a check's
        // minimum fails.
        val value = prefix.copyOf(prefixSize)
        return when (extension) {
            "ts" -> value.isNotEmpty() && value[0] == 0x47.toByte()
            "mp4", "mov" -> value.size >= 12 && String(value, 4, 4, Charsets.US_ASCII) == "ftyp"
            "jpg" -> value.size >= 3 && value[0] == 0xff.toByte() && value[1] == 0xd8.toByte() &&
                value[2] == 0xff.toByte()
            else -> false
        }
    }

    /**
     * For example, clip.mp4 becomes clip-, then the current millis, a dash and the first 8
     * characters of a random UUID, then .mp4. A name with no dot, or whose last dot is its first
     * character, gets the tag at the end.
     */
    private fun collisionSafeName(original: String): String {
        val dot = original.lastIndexOf('.')
        val stem = if (dot > 0) original.substring(0, dot) else original
        val suffix = if (dot > 0) original.substring(dot) else ""
        return "$stem-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}$suffix"
    }
}
