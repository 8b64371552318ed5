/*
 * Holds the whole screen state as one immutable value, so the collectors publish each change by
 * copying it with only the affected fields replaced.
 */
package org.sybevio.dashcamviewer

import android.graphics.Bitmap
import android.net.Network
import android.net.Uri

import org.sybevio.dashcamviewer.android.CameraConnectionState
import org.sybevio.dashcamviewer.android.ExistingWifi
import org.sybevio.dashcamviewer.android.OwnedDownload
import org.sybevio.dashcamviewer.protocol.CameraSnapshot
import org.sybevio.dashcamviewer.protocol.MediaFolder
import org.sybevio.dashcamviewer.protocol.RemoteMedia

/**
 * Every field has a default, so AppUiState() is the starting state: the Camera tab, the LOOP
 * folder at page offset zero, empty lists, and defaultNetwork reading Unknown until a report
 * arrives.
 */
data class AppUiState(
  val tab: MainTab = MainTab.Camera,
  val connection: CameraConnectionState = CameraConnectionState(),
  val snapshot: CameraSnapshot? = null,
  val message: String? = null,
  val folder: MediaFolder = MediaFolder.LOOP,
  val pageStart: Int = 0,
  val media: List<RemoteMedia> = emptyList(),
  val selected: RemoteMedia? = null,
  val history: List<OwnedDownload> = emptyList(),
  val playerUri: Uri? = null,
  val playerIsRemote: Boolean = false,
  val wifiChoices: List<ExistingWifi> = emptyList(),
  val chosenWifi: Network? = null,
  val defaultNetwork: String = "Unknown",
  val viewedJpeg: Bitmap? = null,
)
