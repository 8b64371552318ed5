/*
 * Holds the app-wide camera session and one transfer slot shared by downloads and photo reads.
 * identify builds a client for the current network generation and fills identity and recording
 * from a snapshot. currentSession turns these volatile fields into a CameraSessionState, which the
 * client factory reads through a supplier. Downloads run reserveDownload, then startDownload, then
 * finishDownload, with downloadState publishing progress and the outcome. Clearing, invalidating
 * and backgrounding each swap in a fresh decoder, and idle networks are handed back to the
 * controller.
 */
package org.sybevio.dashcamviewer

import android.content.Context
import android.net.Network
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.sybevio.dashcamviewer.android.A13ClientFactory
import org.sybevio.dashcamviewer.android.CameraNetworkController
import org.sybevio.dashcamviewer.android.LiveH264Decoder
import org.sybevio.dashcamviewer.android.MediaStoreTransferSink
import org.sybevio.dashcamviewer.android.PrivatePreferences
import org.sybevio.dashcamviewer.protocol.A13Client
import org.sybevio.dashcamviewer.protocol.CameraIdentity
import org.sybevio.dashcamviewer.protocol.CameraSessionState
import org.sybevio.dashcamviewer.protocol.CameraSnapshot
import org.sybevio.dashcamviewer.protocol.RemoteMedia

class AppContainer(
    private val context: Context,
    val networks: CameraNetworkController,
    val preferences: PrivatePreferences
) {
    @Volatile private var cameraClient: A13Client? = null
    @Volatile private var cameraIdentity: CameraIdentity? = null
    /**
     * identify copies the controller's generation here, while both reset paths store generation +
     * 1, so a state built after a reset is one ahead of the network until identify runs again.
     */
    @Volatile private var cameraGeneration: Long = 0
    @Volatile private var recording = false
    @Volatile private var liveActive = false
    @Volatile private var remotePlaybackActive = false
    @Volatile private var downloadActive = false
    @Volatile private var photoReadActive = false
    /**
     * The single transfer slot: reserveDownload and reservePhotoRead both claim it with
     * compareAndSet, so only one of them holds it until finishDownload sets it back to false.
     */
    private val transferGuard = AtomicBoolean(false)
    private val _downloadState = MutableStateFlow(DownloadUiState(false, null, 0, null, null))
    val downloadState: StateFlow<DownloadUiState> = _downloadState.asStateFlow()
    @Volatile private var selectedDownload: RemoteMedia? = null
    /**
     * Non-null only while startDownload is running; releasePhotoRead, abandonDownloadReservation
     * and cancelDownload use null to tell a bare reservation from a running transfer.
     */
    private var cancelTransfer: (() -> Unit)? = null
    @Volatile private var liveDecoder = LiveH264Decoder()
    @Volatile var appBackgrounded = false

    fun currentClient(): A13Client? = cameraClient

    suspend fun identify(network: Network): CameraSnapshot {
        cameraGeneration = networks.state.value.generation
        cameraIdentity = null
        // The client gets a supplier of the session rather than a value, plus
        // invalidateCameraSession as the callback it can use to drop the session.
        cameraClient = A13ClientFactory.create(network, { currentSession() }, ::invalidateCameraSession)
        val snapshot = cameraClient!!.readSnapshot()
        cameraIdentity = snapshot.identity
        // A null recording value counts as not recording.
        recording = snapshot.recording == true
        networks.markIdentified()
        return snapshot
    }

    fun setSnapshot(snapshot: CameraSnapshot) {
        cameraIdentity = snapshot.identity
        recording = snapshot.recording == true
    }

    fun currentSession(): CameraSessionState? = cameraIdentity?.let {
        // Null until identify or setSnapshot supplies an identity; a download and a photo read
        // both report through the same transfer flag.
        CameraSessionState(it, cameraGeneration, recording, liveActive, remotePlaybackActive, downloadActive || photoReadActive)
    }

    fun setLiveActive(active: Boolean) { liveActive = active }
    fun setRemotePlaybackActive(active: Boolean) { remotePlaybackActive = active }
    fun decoder() = liveDecoder

    fun clearCameraSession() {
        cameraClient = null
        cameraIdentity = null
        recording = false
        liveActive = false
        remotePlaybackActive = false
        cameraGeneration = networks.state.value.generation + 1
        liveDecoder.close()
        liveDecoder = LiveH264Decoder()
    }

    /**
     * Same reset as clearCameraSession, but it also tells the network controller that the session
     * was cleared.
     */
    private fun invalidateCameraSession() {
        cameraClient = null
        cameraIdentity = null
        recording = false
        liveActive = false
        remotePlaybackActive = false
        cameraGeneration = networks.state.value.generation + 1
        liveDecoder.close()
        liveDecoder = LiveH264Decoder()
        networks.markSessionCleared()
    }

    suspend fun startDownload(media: RemoteMedia) {
        // Throws IllegalStateException unless reserveDownload or reservePhotoRead claimed the slot
        // first.
        check(transferGuard.get()) { "Download was not reserved." }
        val client = cameraClient ?: run {
            finishDownload("Connect to the camera first")
            // The slot is freed before error throws, so a later reservation can succeed.
            error("Connect to the camera first")
        }
        val job = coroutineContext[Job]
        // Captures this coroutine's Job so that cancelDownload, called from elsewhere, cancels the
        // collect below.
        cancelTransfer = { job?.cancel(CancellationException("Download cancelled by user")) }
        val name = media.exactCameraPath.substringAfterLast('/')
        val sink = try {
            MediaStoreTransferSink(context, name, null, { preferences.journalPendingUri(it) }) {
                preferences.appendHistory(it)
                preferences.clearJournalUri(it.uri)
            }
        } catch (t: Throwable) {
            finishDownload("Could not start download")
            throw t
        }
        downloadActive = true
        _downloadState.value = DownloadUiState(true, name, 0, null, null)
        try {
            client.download(media, sink).collect { progress ->
                _downloadState.value = DownloadUiState(true, name, progress.bytesTransferred, progress.expectedBytes, null)
            }
            _downloadState.value = DownloadUiState(false, null, 0, null, "Download completed")
        } catch (cancel: CancellationException) {
            _downloadState.value = DownloadUiState(false, null, 0, null, "Download cancelled")
            throw cancel
        } catch (t: Throwable) {
            _downloadState.value = DownloadUiState(false, null, 0, null, "Download failed: ${t.message ?: "transfer error"}")
            throw t
        } finally {
            // Runs on success, failure and cancellation, so the slot is always freed before the
            // network may be released; the outcome message set above stays.
            finishDownload(_downloadState.value.message)
            networks.releaseOwnedWhenIdle(false, appBackgrounded)
        }
    }

    fun reserveDownload(media: RemoteMedia): Boolean {
        if (!transferGuard.compareAndSet(false, true)) return false
        selectedDownload = media
        downloadActive = true
        _downloadState.value = DownloadUiState(true, media.exactCameraPath.substringAfterLast('/'), 0, null, null)
        return true
    }

    fun reservePhotoRead(): Boolean {
        if (!transferGuard.compareAndSet(false, true)) return false
        photoReadActive = true
        return true
    }

    fun releasePhotoRead() {
        if (!photoReadActive) return
        photoReadActive = false
        // When a download is running, its finally block frees the slot, so only a bare reservation
        // is finished here.
        if (cancelTransfer == null) finishDownload(null)
    }

    fun abandonDownloadReservation(message: String = "Download cancelled") {
        // Only a reservation with no running transfer is dropped; a running download must go
        // through cancelTransfer.
        if (transferGuard.get() && cancelTransfer == null) finishDownload(message)
    }

    private fun finishDownload(message: String?) {
        selectedDownload = null
        downloadActive = false
        photoReadActive = false
        transferGuard.set(false)
        cancelTransfer = null
        _downloadState.value = DownloadUiState(false, null, 0, null, message)
    }
    fun cancelDownload() {
        // With a running download, this cancels its Job and the catch in startDownload reports
        // "Download cancelled". With only a reservation, it finishes with the default message.
        cancelTransfer?.invoke() ?: abandonDownloadReservation()
    }

    /**
     * The selection is cleared even on a mismatch: with "/DCIM/a.mp4" selected and path
     * "/DCIM/b.mp4", this returns null and the selection is gone.
     */
    fun takeSelectedDownload(path: String): RemoteMedia? = selectedDownload?.takeIf { it.exactCameraPath == path }.also { selectedDownload = null }
    fun hasActiveDownload(): Boolean = transferGuard.get()
    suspend fun releaseOwnedNetworkIfIdle() {
        networks.releaseOwnedWhenIdle(false, appBackgrounded)
    }

    suspend fun onBackground() {
        appBackgrounded = true
        // During a download only the flag is set; startDownload's finally later passes
        // appBackgrounded when it releases the network.
        if (downloadActive) return
        liveActive = false
        remotePlaybackActive = false
        liveDecoder.close()
        liveDecoder = LiveH264Decoder()
        networks.releaseOwnedWhenIdle(false, true)
    }

    fun onForeground() { appBackgrounded = false }
}
