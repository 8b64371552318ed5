package org.sybevio.dashcamviewer.android

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Kept top-level so one DataStore owns this file; duplicate instances fail.
 */
internal val Context.viewerStore by preferencesDataStore("dashcamviewer-private")

/** Download history and the journal of the one pending MediaStore row, kept in viewerStore. */
class PrivatePreferences(context: Context) {
    private val app = context.applicationContext
    private val historyKey = stringPreferencesKey("download_history")
    private val pendingKey = stringPreferencesKey("pending_download_uri")
    private val historyJson = ListSerializer(OwnedDownload.serializer())

    /** Called from the sink's constructor and commit, which do not suspend, so it writes blocking. */
    fun journalPendingUri(uri: String?) = runBlocking {
        app.viewerStore.edit { if (uri == null) it.remove(pendingKey) else it[pendingKey] = uri }
    }

    suspend fun clearJournalUri(uri: String) {
        app.viewerStore.edit { if (it[pendingKey] == uri) it.remove(pendingKey) }
    }

    suspend fun appendHistory(download: OwnedDownload) {
        app.viewerStore.edit { it[historyKey] = Json.encodeToString(historyJson, decode(it[historyKey]) + download) }
    }

    val history: Flow<List<OwnedDownload>> = app.viewerStore.data.map { decode(it[historyKey]) }

    /** A row journaled by a download that never finished is deleted, then the journal is cleared. */
    suspend fun removeInterruptedDownload() {
        val pending = app.viewerStore.data.first()[pendingKey] ?: return
        runCatching { app.contentResolver.delete(Uri.parse(pending), null, null) }
        clearJournalUri(pending)
    }

    private fun decode(text: String?): List<OwnedDownload> = text?.let { Json.decodeFromString(historyJson, it) } ?: emptyList()
}
