/*
 * Checks the download journal kept in PrivatePreferences: a published MediaStore download lands in
 * the history, and a row journaled as pending but never finished is deleted when the app next
 * starts.
 */
package org.sybevio.dashcamviewer.android

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.sybevio.dashcamviewer.MainActivity
import org.sybevio.dashcamviewer.forgetEarlierApplication
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivatePreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Counts the rows the Uri still matches; a null cursor counts as none.
     */
    private fun rowCount(row: Uri) = context.contentResolver.query(row, null, null, null, null)?.use { it.count } ?: 0

    @Test
    fun publishedDownloadStaysInTheHistoryAfterARestart() = runBlocking<Unit> {
        // The first lambda journals the row's Uri while it is pending; the second, on publish,
        // adds the row to the history and then clears its journal entry.
        val sink = MediaStoreTransferSink(context, "clip.ts", 188, { PrivatePreferences(context).journalPendingUri(it) }) {
            PrivatePreferences(context).appendHistory(it)
            PrivatePreferences(context).clearJournalUri(it.uri)
        }
        sink.write(ByteArray(188) { if (it == 0) 0x47 else 0 })
        sink.commit()
        // A new PrivatePreferences instance reads the history, so the entry must be stored, not
        // just held by the instance that wrote it.
        val history = PrivatePreferences(context).history.first()
        assertEquals(1, history.size)
        assertEquals("video/mp2t", history[0].mimeType)
        assertEquals(sink.pendingUri().toString(), history[0].uri)
    }

    @Test
    fun aRowLeftPendingIsRemovedAtTheNextStart() = runBlocking<Unit> {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "killed.ts")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val row = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
        PrivatePreferences(context).journalPendingUri(row.toString())
        // A fresh Application for this launch, so the app starts as it would after a restart.
        forgetEarlierApplication()
        ActivityScenario.launch(MainActivity::class.java).use {
            val end = System.currentTimeMillis() + 10_000
            // Idles the main looper for up to 10 seconds, until the row is gone.
            while (rowCount(row) > 0 && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        assertEquals(0, rowCount(row))
    }
}
