/*
 * Holds the screen state and carries out every user action against the application's AppContainer.
 * Each action runs in a viewModelScope coroutine through launchReporting, which turns any failure
 * other than cancellation into the screen message. A command flows through request: the client
 * prepares it, and it runs at once or waits in pending for confirm. Running executes it, reads the
 * snapshot back, then reports the outcome. Network state, the default network and download history
 * are collected for the view model's lifetime. Live video is collected on the IO dispatcher, and
 * samples are written to an output stream guarded by this object's lock.
 */
package org.sybevio.dashcamviewer

import android.app.Application
import android.content.Intent
import android.net.Network
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.OutputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.sybevio.dashcamviewer.android.A13MediaPlayback
import org.sybevio.dashcamviewer.android.OwnedDownload
import org.sybevio.dashcamviewer.protocol.A13Client
import org.sybevio.dashcamviewer.protocol.ActionConfirmation
import org.sybevio.dashcamviewer.protocol.CameraCommand
import org.sybevio.dashcamviewer.protocol.CameraReadException
import org.sybevio.dashcamviewer.protocol.ConfirmationKind
import org.sybevio.dashcamviewer.protocol.MediaFolder
import org.sybevio.dashcamviewer.protocol.PreparedAction
import org.sybevio.dashcamviewer.protocol.RemoteMedia

/** The actions behind every screen, over the application's one AppContainer. */
class DashcamViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the Application to be a DashcamApplication. Any other class throws
     * ClassCastException at construction.
     */
    val container: AppContainer = (application as DashcamApplication).container
    /**
     * Changed only through update, so changes from the collectors and from actions each apply to
     * the latest value.
     */
    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()
    /** The live sample document while one is being saved; written and closed under this object's lock. */
    @Volatile var sampleOutput: OutputStream? = null
        private set
    private val _pending = MutableStateFlow<PreparedAction?>(null)
    /** A prepared command waiting for the user's confirmation. */
    val pending: StateFlow<PreparedAction?> = _pending.asStateFlow()
    private val _live = MutableStateFlow(false)
    val live: StateFlow<Boolean> = _live.asStateFlow()
    private val _sampling = MutableStateFlow(false)
    val sampling: StateFlow<Boolean> = _sampling.asStateFlow()
    /**
     * At most one connect or borrow job is kept. Starting another cancels the previous one.
     */
    private var connectJob: Job? = null
    private var liveJob: Job? = null

    /**
     * These collectors run until the view model is cleared. The interrupted-download row is
     * removed only when no download is active, so a running download keeps its own row.
     */
    init {
        viewModelScope.launch { container.networks.state.collect(ConnectionStateCollector(this@DashcamViewModel)) }
        viewModelScope.launch { container.networks.defaultState.collect(NetworkStateCollector(this@DashcamViewModel)) }
        viewModelScope.launch { container.preferences.history.collect { history -> _state.update { it.copy(history = history) } } }
        // A row journaled by a download that a killed process left pending; a running download owns its own.
        if (!container.hasActiveDownload()) launchReporting { container.preferences.removeInterruptedDownload() }
    }

    fun selectTab(tab: MainTab) = _state.update { it.copy(tab = tab) }

    fun connect(ssid: String, password: String, consentToPossibleWifiLoss: Boolean) {
        connectJob?.cancel()
        // The camera is identified only after the network request finishes. A failure or
        // cancellation stops identification.
        connectJob = launchReporting {
            container.networks.requestCamera(ssid, password, consentToPossibleWifiLoss)
            identify()
        }
    }

    fun cancelConnection() { connectJob?.cancel() }

    /**
     * Listing again clears the previous choice, so a stale Network cannot stay selected.
     */
    fun listExistingWifi() = _state.update { it.copy(wifiChoices = container.networks.existingWifiNetworks(), chosenWifi = null) }

    fun chooseWifi(network: Network) = _state.update { it.copy(chosenWifi = network) }

    fun useSelectedWifi() {
        val network = _state.value.chosenWifi ?: return report("Select an existing Wi-Fi network.")
        connectJob?.cancel()
        connectJob = launchReporting {
            container.networks.borrow(network)
            identify()
        }
    }

    fun disconnect() {
        // Live video is stopped before the network is released.
        liveJob?.cancel()
        launchReporting { container.networks.disconnect() }
    }

    /** Reads the status again, or identifies the camera again once its session has ended. */
    fun refreshStatus() = launchReporting {
        // With no current client the session has ended, so the camera is identified again instead
        // of read.
        val client = container.currentClient() ?: return@launchReporting identify()
        showSnapshot(client)
    }

    /** Prepares a command; one that needs no confirmation runs at once. */
    fun request(command: CameraCommand) = launchReporting {
        val action = client().prepare(command)
        // TAP-level actions run immediately with confirmation true. Every other kind waits in
        // pending until confirm or dismissPending.
        if (action.requiredConfirmation == ConfirmationKind.TAP) run(action, ActionConfirmation(true)) else _pending.value = action
    }

    /**
     * The time uses the pattern yyyyMMddHHmmss, so 14:05:09 ends in "140509". The zone is sent as
     * the device's zone id.
     */
    fun setClock() = request(
        CameraCommand.SetClock(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), ZoneId.systemDefault().id),
    )

    /** The user confirmed the action as shown: its current value and, for typed kinds, what was typed before. */
    fun confirm() {
        val action = _pending.value ?: return
        // Pending is cleared before running, so a second tap finds null and returns.
        _pending.value = null
        // The typed text comes from the command itself, filled in by the typed dialog. Other
        // commands carry none.
        val typed = when (val command = action.command) {
            is CameraCommand.DeleteOneFile -> command.typedFilename
            is CameraCommand.FormatCard -> command.typedPhrase
            is CameraCommand.FactoryReset -> command.typedPhrase
            else -> null
        }
        launchReporting { run(action, ActionConfirmation(true, typed, action.relevantCurrentValue)) }
    }

    fun dismissPending() { _pending.value = null }

    fun startLive() {
        // A running live job is kept, so a second start does nothing.
        if (liveJob?.isActive == true) return
        val client = container.currentClient() ?: return report("Connect to the camera first")
        // Flags are set before the job starts. The finally block resets them and stops any sample
        // however the stream ends.
        container.setLiveActive(true)
        _live.value = true
        liveJob = launchReporting(Dispatchers.IO) {
            try {
                client.liveVideo().collect(VideoEventCollector(this@DashcamViewModel))
            } finally {
                container.setLiveActive(false)
                _live.value = false
                stopSample()
            }
        }
    }

    /** Stops through the camera's StopLive, which ends the stream; the job is cancelled whatever the outcome. */
    fun stopLive() = launchReporting {
        try {
            // Without a client only the job is cancelled.
            container.currentClient()?.let { run(it.prepare(CameraCommand.StopLive), ActionConfirmation(true)) }
        } finally {
            liveJob?.cancel()
        }
    }

    fun startSample(document: Uri) = launchReporting(Dispatchers.IO) {
        // A null stream throws with this message, which launchReporting shows.
        val output = checkNotNull(getApplication<Application>().contentResolver.openOutputStream(document, "w")) {
            "Could not open the sample document"
        }
        // The swap happens under the lock, closing any earlier document first.
        synchronized(this@DashcamViewModel) {
            sampleOutput?.close()
            sampleOutput = output
        }
        _sampling.value = true
    }

    fun stopSample() {
        synchronized(this) {
            // Close failures are ignored so the reference is always cleared.
            runCatching { sampleOutput?.close() }
            sampleOutput = null
        }
        _sampling.value = false
    }

    fun selectFolder(folder: MediaFolder) {
        // A new folder always starts from its first page.
        _state.update { it.copy(folder = folder, pageStart = 0) }
        refreshMedia()
    }

    fun refreshMedia() = launchReporting {
        val page = client().listFiles(_state.value.folder, _state.value.pageStart)
        _state.update { it.copy(media = page.items) }
    }

    fun previousPage() {
        // The page start never goes below 0, so a pageStart of 30 becomes 0.
        _state.update { it.copy(pageStart = maxOf(0, it.pageStart - PAGE_SIZE)) }
        refreshMedia()
    }

    fun nextPage() {
        // There is no upper bound, so past the end the list holds whatever listFiles returns.
        _state.update { it.copy(pageStart = it.pageStart + PAGE_SIZE) }
        refreshMedia()
    }

    fun viewPhoto(media: RemoteMedia) {
        // Only one transfer may run. When the slot is busy nothing is read, and the finally block
        // always frees the slot.
        if (!container.reservePhotoRead()) return report("Another transfer is running")
        launchReporting {
            try {
                val bitmap = viewRemoteJpegBitmap(client(), media)
                _state.update { it.copy(selected = media, viewedJpeg = bitmap) }
            } finally {
                container.releasePhotoRead()
            }
        }
    }

    fun closePhoto() = _state.update { it.copy(viewedJpeg = null) }

    fun play(media: RemoteMedia) {
        // The container is told remote playback is active before the player uri is set.
        container.setRemotePlaybackActive(true)
        _state.update { it.copy(selected = media, playerUri = A13MediaPlayback.uri(media), playerIsRemote = true) }
    }

    fun playLocal(download: OwnedDownload) {
        container.setRemotePlaybackActive(false)
        _state.update { it.copy(playerUri = Uri.parse(download.uri), playerIsRemote = false) }
    }

    fun stopPlayback() {
        container.setRemotePlaybackActive(false)
        _state.update { it.copy(playerUri = null, playerIsRemote = false) }
    }

    /** Reserves the one transfer slot, then hands the download to DownloadService in the foreground. */
    fun download(media: RemoteMedia) {
        // When another transfer holds the slot, only a message is shown and no service starts.
        if (!container.reserveDownload(media)) return report("Another transfer is running")
        val app = getApplication<Application>()
        app.startForegroundService(
            Intent(app, DownloadService::class.java)
                .setAction(DownloadService.ACTION_START)
                .putExtra(DownloadService.EXTRA_MEDIA_PATH, media.exactCameraPath),
        )
    }

    fun cancelDownload() = container.cancelDownload()

    fun onAppForegrounded() = container.onForeground()

    fun onAppBackgrounded() {
        // Live video is cancelled at once, while the container's suspend background work runs in
        // viewModelScope.
        liveJob?.cancel()
        viewModelScope.launch { container.onBackground() }
    }

    /**
     * Each report replaces the previous message.
     */
    fun report(message: String) = _state.update { it.copy(message = message) }

    /**
     * Closes any sample document that is still open.
     */
    override fun onCleared() = stopSample()

    private suspend fun identify() {
        val network = container.networks.currentNetwork() ?: return report("No camera network")
        // A WrongCamera failure marks the identity as rejected. Any other failure reaches
        // launchReporting's message.
        try {
            val snapshot = container.identify(network)
            _state.update { it.copy(snapshot = snapshot, message = null) }
        } catch (wrong: CameraReadException.WrongCamera) {
            container.networks.markIdentityRejected()
        }
    }

    private suspend fun run(action: PreparedAction, confirmation: ActionConfirmation) {
        val outcome = client().execute(action, confirmation)
        // Read back first, so the outcome shows beside the state it produced.
        container.currentClient()?.let { showSnapshot(it) }
        // The report reads as the class name and outcome, for example "StartRecording: " followed
        // by the outcome.
        report("${action.command::class.simpleName}: $outcome")
    }

    private suspend fun showSnapshot(client: A13Client) {
        val snapshot = client.readSnapshot()
        // Stored in the container and the screen state, so both hold the same snapshot.
        container.setSnapshot(snapshot)
        _state.update { it.copy(snapshot = snapshot) }
    }

    /**
     * The error message becomes the screen message through launchReporting.
     */
    private fun client(): A13Client = container.currentClient() ?: error("Connect to the camera first")

    /** Runs a job whose failure, other than cancellation, becomes the screen's message. */
    private fun launchReporting(
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit,
    ): Job = viewModelScope.launch(dispatcher) {
        // Cancellation is rethrown, so cancelling connect or live never shows as an error.
        try {
            block()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Throwable) {
            report(failure.message ?: failure.toString())
        }
    }

    private companion object {
        /**
         * Pages move by 50 items, so Next from 0 starts at 50.
         */
        const val PAGE_SIZE = 50
    }
}
