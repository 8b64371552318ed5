package org.sybevio.dashcamviewer.android

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept top-level so one DataStore owns this file; duplicate instances fail.
 */
internal val Context.viewerStore by preferencesDataStore("dashcamviewer-private")
