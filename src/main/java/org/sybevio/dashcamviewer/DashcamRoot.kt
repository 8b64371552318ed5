/*
 * Renders the whole app screen from the view model's state flows and sends every user action back
 * to the view model. DashcamRoot shows a header with the connection stage, the default network and
 * the current message, then the selected tab, then the two confirmation dialogs. Destructive
 * commands take two steps. A typed-confirmation dialog here builds the command from the typed
 * text, and model.request then prepares it. Any prepared action that needs confirmation comes back
 * through model.pending and is shown by PendingActionDialog. Local UI state such as form fields,
 * dialog flags and the pending download media lives in remember, while shared state lives in the
 * view model.
 */
package org.sybevio.dashcamviewer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import org.sybevio.dashcamviewer.android.A13MediaPlayback
import org.sybevio.dashcamviewer.android.ConnectionStage
import org.sybevio.dashcamviewer.protocol.A13ProtocolClient
import org.sybevio.dashcamviewer.protocol.CameraCommand
import org.sybevio.dashcamviewer.protocol.MediaFolder
import org.sybevio.dashcamviewer.protocol.RemoteMedia

/** The app's one screen: the header, the tab that MainTab selects, and the confirmation dialogs. */
@Composable
fun DashcamRoot(model: DashcamViewModel) {
    val state by model.state.collectAsState()
    // Holds the prompt and a factory that turns the typed text into a command. Null means no typed
    // dialog is shown. The Recordings and Settings tabs set it through their callbacks.
    var typedCommand by remember { mutableStateOf<Pair<String, (String) -> CameraCommand>?>(null) }
    Column(Modifier.fillMaxSize()) {
        // The tab index is the enum ordinal, so the row's tab order follows MainTab.entries.
        // Reordering the enum reorders both the row and the selection.
        TabRow(selectedTabIndex = state.tab.ordinal) {
            MainTab.entries.forEach { tab ->
                Tab(selected = state.tab == tab, onClick = { model.selectTab(tab) }, text = { Text(tab.title) })
            }
        }
        Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
            Text("Camera: ${state.connection.stage} - ${state.connection.message}")
            Text("Default network: ${state.defaultNetwork}")
            state.message?.let { Text(it) }
            when (state.tab) {
                MainTab.Camera -> CameraTab(model, state)
                // The prompt names only the last path segment, so "/DCIM/Movie/a.mp4" asks for
                // "a.mp4". The typed text goes into DeleteOneFile together with the media.
                MainTab.Recordings -> RecordingsTab(model, state) { media ->
                    val name = media.exactCameraPath.substringAfterLast('/')
                    typedCommand = "Type the file name $name to delete it" to { typed -> CameraCommand.DeleteOneFile(media, typed) }
                }
                MainTab.Downloads -> DownloadsTab(model, state)
                MainTab.Settings -> SettingsTab(model, state) { prompt, command -> typedCommand = prompt to command }
            }
        }
    }
    // The typed text is remembered inside this block, so it leaves composition when typedCommand
    // becomes null. Each new dialog therefore starts empty. Confirm closes the dialog before
    // asking the model to prepare the command, so the dialog closes whatever the outcome.
    typedCommand?.let { (prompt, command) ->
        var typed by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { typedCommand = null },
            title = { Text(prompt) },
            text = { OutlinedTextField(typed, { typed = it }, label = { Text("Typed confirmation") }) },
            confirmButton = { TextButton(onClick = { typedCommand = null; model.request(command(typed)) }, content = confirmButtonLabel) },
            dismissButton = { TextButton(onClick = { typedCommand = null }, content = cancelConfirmButtonLabel) },
        )
    }
    PendingActionDialog(model)
}

/**
 * Shows the view model's prepared action, if any, with buttons chosen by command kind. Confirm and
 * dismiss both clear model.pending, which removes the dialog.
 */
@Composable
private fun PendingActionDialog(model: DashcamViewModel) {
    val action = model.pending.collectAsState().value ?: return
    // SetClock gets "Set clock"/"Cancel", SetWifiPassword gets "Continue"/"Cancel", and every
    // other command gets "Confirm"/"Cancel".
    val (confirmLabel, cancelLabel) = when (action.command) {
        is CameraCommand.SetClock -> setClockButtonLabel to cancelSetClockButtonLabel
        is CameraCommand.SetWifiPassword -> continuePasswordButtonLabel to cancelPasswordButtonLabel
        else -> confirmButtonLabel to cancelConfirmButtonLabel
    }
    AlertDialog(
        onDismissRequest = model::dismissPending,
        title = { Text("${action.command::class.simpleName}?") },
        text = { Text("Current value: ${action.relevantCurrentValue ?: "not reported"}") },
        confirmButton = { TextButton(onClick = model::confirm, content = confirmLabel) },
        dismissButton = { TextButton(onClick = model::dismissPending, content = cancelLabel) },
    )
}

/**
 * Connection form and Wi-Fi permission flow, followed by the camera's status and controls.
 * Everything from the status down is shown only once a snapshot exists.
 */
@Composable
private fun CameraTab(model: DashcamViewModel, state: AppUiState) {
    val context = LocalContext.current
    val networks = model.container.networks
    var ssid by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var askConsent by remember { mutableStateOf(false) }
    var askClock by remember { mutableStateOf(false) }
    // From API 33 Wi-Fi requests need NEARBY_WIFI_DEVICES. Earlier versions need fine location
    // instead.
    val wifiPermission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
    // If the network layer says connecting could drop the current Wi-Fi, the consent dialog opens
    // first. Otherwise the app connects at once with consent false.
    fun connect() {
        if (networks.needsWifiLossConsent()) askConsent = true else model.connect(ssid, password, false)
    }
    // A grant continues into the same connect path. A denial is recorded on the network layer so
    // its state can reflect it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) connect() else networks.markPermissionDenied()
    }
    OutlinedTextField(ssid, { ssid = it }, label = exactSsidLabelText, singleLine = true)
    OutlinedTextField(
        password, { password = it }, label = wpa2PasswordLabelText, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    // With the permission already held, the app connects directly. Otherwise the network layer is
    // told a request is under way before the system prompt is launched.
    OutlinedButton(onClick = {
        if (context.checkSelfPermission(wifiPermission) == PackageManager.PERMISSION_GRANTED) connect()
        else {
            networks.markRequestingPermission()
            permissionLauncher.launch(wifiPermission)
        }
    }, content = connectOutlinedButtonLabel)
    // Cancel appears only while the network request is still pending.
    if (state.connection.stage == ConnectionStage.RequestingNetwork) Button(onClick = model::cancelConnection, content = cancelConnectionButtonLabel)
    OutlinedButton(onClick = model::listExistingWifi, content = useConnectedWifiButtonLabel)
    // The choices come from listExistingWifi. Selection is compared by Network, so only one radio
    // button is checked.
    state.wifiChoices.forEach { choice ->
        Row {
            RadioButton(selected = state.chosenWifi == choice.network, onClick = { model.chooseWifi(choice.network) })
            Text("Wi-Fi network ${choice.network}" + if (choice.validated) " (validated)" else "")
        }
    }
    // The button stays disabled until a network is chosen, and useSelectedWifi also reports if
    // none is chosen.
    if (state.wifiChoices.isNotEmpty()) Button(onClick = model::useSelectedWifi, enabled = state.chosenWifi != null, content = useSelectedWifiButtonLabel)
    if (state.connection.network != null) Button(onClick = model::disconnect, content = disconnectButtonLabel)
    // Only this dialog's confirm passes consent true, after the warning about losing the current
    // Wi-Fi.
    if (askConsent) AlertDialog(
        onDismissRequest = { askConsent = false },
        title = connectWifiQuestionText,
        text = connectingWifiWarningText,
        confirmButton = { TextButton(onClick = { askConsent = false; model.connect(ssid, password, true) }, content = connectButtonLabel) },
        dismissButton = { TextButton(onClick = { askConsent = false }, content = cancelConnectButtonLabel) },
    )
    // Without a snapshot the tab ends here, so no camera controls show before identification.
    val snapshot = state.snapshot ?: return
    val identity = snapshot.identity
    Text("${identity.manufacturer} ${identity.firmware} (${identity.hardware}, ${identity.uuid})")
    // A null value means the camera did not report it, shown as "unknown". The lock line below
    // works the same way.
    Text("Recording: " + when (snapshot.recording) { true -> "yes"; false -> "no"; null -> "unknown" })
    Text("SD card: " + snapshot.sdStatus.entries.joinToString { "${it.key} ${it.value}" })
    Text("Battery: ${snapshot.batteryValue ?: "unknown"}")
    Text("Lock: " + when (snapshot.currentLockStatus) { true -> "locked"; false -> "not locked"; null -> "unknown" })
    Button(onClick = model::refreshStatus, content = refreshStatusButtonLabel)
    Button(onClick = { model.request(CameraCommand.StartRecording) }, content = startRecordingButtonLabel)
    Button(onClick = { model.request(CameraCommand.StopRecording) }) { Text("Stop recording") }
    Button(onClick = { model.request(CameraCommand.LockCurrentRecording) }) { Text("Lock current recording") }
    Button(onClick = { model.request(CameraCommand.Snapshot) }, content = takeSnapshotButtonLabel)
    // A missing "switchcam" value counts as 0. So 0 or missing requests 1, and any other value
    // requests 0.
    val camera = snapshot.currentSettingValues["switchcam"] ?: 0
    Button(onClick = { model.request(CameraCommand.SwitchCamera(if (camera == 0) 1 else 0)) }) { Text("Switch camera") }
    // Parking counts as on only when "park" is exactly 1. The button requests the opposite state,
    // so a missing value offers "Parking mode on".
    val parking = snapshot.currentSettingValues["park"] == 1
    Button(onClick = { model.request(CameraCommand.SetParking(!parking)) }) { Text(if (parking) "Parking mode off" else "Parking mode on") }
    LivePanel(model)
    OutlinedButton(onClick = { askClock = true }, content = setCameraClockOutlinedButtonLabel)
    // The dialog only asks. setClock builds the command from the phone's time and zone and sends
    // it through request, where it may need a second confirmation.
    if (askClock) AlertDialog(
        onDismissRequest = { askClock = false },
        title = setCameraClockQuestionText,
        text = { Text("The camera clock is set to this phone's time and time zone.") },
        confirmButton = { TextButton(onClick = { askClock = false; model.setClock() }, content = continueClockDialogButtonLabel) },
        dismissButton = { TextButton(onClick = { askClock = false }, content = cancelClockDialogButtonLabel) },
    )
}

/**
 * Live view with start and stop controls, plus saving the raw stream to a user-chosen document.
 */
@Composable
private fun LivePanel(model: DashcamViewModel) {
    val live by model.live.collectAsState()
    val sampling by model.sampling.collectAsState()
    // The user picks the document location. A null result means they cancelled, and then no sample
    // starts.
    val sampleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("video/h264")) { document ->
        document?.let(model::startSample)
    }
    // When live is off, only the start button shows. Button returns Unit, so it can be returned
    // here.
    if (!live) return Button(onClick = model::startLive) { Text("Start live") }
    val decoder = model.container.decoder()
    // The SurfaceView's holder callbacks give the decoder the surface once it exists and take it
    // away when it is destroyed.
    AndroidView(
        factory = { context ->
            SurfaceView(context).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) = decoder.attachSurface(holder.surface)
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                    override fun surfaceDestroyed(holder: SurfaceHolder) = decoder.attachSurface(null)
                })
            }
        },
        modifier = Modifier.fillMaxWidth().height(200.dp),
    )
    // The surface is also detached when the panel leaves composition or the decoder instance
    // changes.
    DisposableEffect(decoder) { onDispose { decoder.attachSurface(null) } }
    Button(onClick = model::stopLive, content = stopLiveButtonLabel)
    // The document picker suggests the name "live-sample.h264".
    if (sampling) Button(onClick = model::stopSample, content = stopSampleButtonLabel)
    else Button(onClick = { sampleLauncher.launch("live-sample.h264") }, content = saveLiveSampleButtonLabel)
}

/**
 * File browser for the selected camera folder, with paging, photo viewing, playback, downloads and
 * delete requests.
 */
@Composable
private fun RecordingsTab(model: DashcamViewModel, state: AppUiState, delete: (RemoteMedia) -> Unit) {
    Row { MediaFolder.entries.forEach { folder -> TextButton(onClick = { model.selectFolder(folder) }) { Text(folder.name) } } }
    // pageStart is zero-based, so a pageStart of 50 reads "from item 51".
    Text("Folder ${state.folder.name}, from item ${state.pageStart + 1}")
    Row {
        Button(onClick = model::refreshMedia, content = refreshButtonLabel)
        // Previous is disabled on the first page. Next is always enabled.
        Button(onClick = model::previousPage, enabled = state.pageStart > 0, content = previousButtonLabel)
        Button(onClick = model::nextPage, content = nextButtonLabel)
    }
    DownloadProgress(model)
    state.viewedJpeg?.let { bitmap ->
        Image(bitmap.asImageBitmap(), contentDescription = state.selected?.exactCameraPath, modifier = Modifier.fillMaxWidth())
        Button(onClick = model::closePhoto, content = closePhotoButtonLabel)
    }
    PlayerPanel(model, state)
    // The media waiting for the user's notification decision. While it is non-null, the
    // explanation dialog shows.
    var consentFor by remember { mutableStateOf<RemoteMedia?>(null) }
    // The grant result is ignored. The download starts either way, and the pending media is
    // cleared.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        consentFor?.let(model::download)
        consentFor = null
    }
    val context = LocalContext.current
    state.media.forEach { media ->
        Text("${media.exactCameraPath.substringAfterLast('/')} ${media.reportedSizeKiB?.let { "$it KiB" }.orEmpty()}")
        Row {
            // Files ending in ".jpg", in any letter case, open as photos. Every other file goes to
            // the player.
            if (media.exactCameraPath.endsWith(".jpg", ignoreCase = true)) Button(onClick = { model.viewPhoto(media) }, content = viewButtonLabel)
            else Button(onClick = { model.play(media) }, content = playButtonLabel)
            // The notification question is asked only on API 33 and later when POST_NOTIFICATIONS
            // is not held. Otherwise the download starts directly.
            Button(onClick = {
                val asked = Build.VERSION.SDK_INT >= 33 &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                if (asked) consentFor = media else model.download(media)
            }, content = downloadButtonLabel)
            // Deletion goes to the root's typed dialog, which asks for the file name.
            TextButton(onClick = { delete(media) }) { Text("Delete") }
        }
    }
    consentFor?.let { media ->
        AlertDialog(
            onDismissRequest = { consentFor = null },
            title = downloadProgressNotificationText,
            text = notificationExplanationText,
            confirmButton = { TextButton(onClick = { notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }, content = allowNotificationsButtonLabel) },
            dismissButton = { TextButton(onClick = { consentFor = null; model.download(media) }, content = continueWithoutNotificationsButtonLabel) },
        )
    }
}

/**
 * Lists finished downloads from the saved history, each playable locally or shareable.
 */
@Composable
private fun DownloadsTab(model: DashcamViewModel, state: AppUiState) {
    val context = LocalContext.current
    DownloadProgress(model)
    PlayerPanel(model, state)
    if (state.history.isEmpty()) Text("No downloads yet")
    state.history.forEach { download ->
        Text("${download.name} (${download.mimeType})")
        Row {
            Button(onClick = { model.playLocal(download) }, content = playButtonLabel)
            // Shares the download's content uri with a read grant, through a chooser titled with
            // the file name.
            Button(onClick = {
                val send = Intent(Intent.ACTION_SEND)
                    .setType(download.mimeType)
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse(download.uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(send, download.name))
            }, content = shareButtonLabel)
        }
    }
}

/**
 * Settings the camera advertises, plus Wi-Fi name and password changes and the typed-phrase card
 * and reset commands.
 */
@Composable
private fun SettingsTab(model: DashcamViewModel, state: AppUiState, typed: (String, (String) -> CameraCommand) -> Unit) {
    // Returns the hint text instead of settings when no camera has been identified.
    val snapshot = state.snapshot ?: return Text("Connect to the camera to change its settings.")
    snapshot.advertisedSettings.forEach { setting ->
        Text("${setting.key}: ${setting.rawCurrentValue?.let(setting::labelFor) ?: "unknown"}")
        Row {
            // zip pairs labels with values by position and stops at the shorter list.
            setting.optionLabels.zip(setting.optionValues).forEach { (label, value) ->
                TextButton(onClick = { model.request(CameraCommand.SetSetting(setting.key, value)) }) { Text(label) }
            }
        }
    }
    var ssid by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    OutlinedTextField(ssid, { ssid = it }, label = newCameraWifiNameLabelText, singleLine = true)
    Button(onClick = { model.request(CameraCommand.SetWifiName(ssid)) }) { Text("Set Wi-Fi name") }
    OutlinedTextField(password, { password = it }, label = newCameraWifiPasswordLabelText, singleLine = true, visualTransformation = PasswordVisualTransformation())
    OutlinedTextField(repeat, { repeat = it }, label = repeatNewCameraWifiPasswordLabelText, singleLine = true, visualTransformation = PasswordVisualTransformation())
    // Both password entries go into the command, so any match check happens outside this screen.
    Button(onClick = { model.request(CameraCommand.SetWifiPassword(password, repeat)) }) { Text("Set Wi-Fi password") }
    Button(onClick = { model.request(CameraCommand.RestartWifi) }) { Text("Restart Wi-Fi") }
    // Format and reset go through the typed dialog. The prompt shows the phrase the user must
    // type.
    Button(onClick = { typed("Type ${A13ProtocolClient.FORMAT_PHRASE} to format the card") { CameraCommand.FormatCard(it) } }) { Text("Format card") }
    Button(onClick = { typed("Type ${A13ProtocolClient.RESET_PHRASE} to reset the camera") { CameraCommand.FactoryReset(it) } }) { Text("Factory reset") }
}

/**
 * Shows the shared download state: progress and a cancel button while a download runs, and its
 * last message at any time.
 */
@Composable
private fun DownloadProgress(model: DashcamViewModel) {
    val download by model.container.downloadState.collectAsState()
    if (download.active) {
        Text("Downloading ${download.name}: ${download.bytes} of ${download.expected ?: "?"} bytes")
        val expected = download.expected
        // The bar is determinate only for a known, positive size, which also avoids dividing by
        // zero. For example, 5 of 10 bytes fills half. Otherwise the bar is indeterminate.
        if (expected != null && expected > 0) LinearProgressIndicator(progress = { download.bytes.toFloat() / expected })
        else LinearProgressIndicator()
        Button(onClick = model::cancelDownload, content = cancelDownloadButtonLabel)
    }
    // Shown even when no download is running, so a final result stays visible.
    download.message?.let { Text(it) }
}

/** A camera file plays through A13MediaPlayback's data source on the camera network; a download plays from its uri. */
@OptIn(UnstableApi::class)
@Composable
private fun PlayerPanel(model: DashcamViewModel, state: AppUiState) {
    val uri = state.playerUri ?: return
    val context = LocalContext.current
    val network = model.container.networks.currentNetwork()
    val media = state.selected
    // Remote playback needs both the camera network and the selected media. Without them a hint is
    // shown instead of a player.
    if (state.playerIsRemote && (network == null || media == null)) return Text("Connect to the camera to play its recordings")
    // Keyed on the uri, so a new uri builds a new player and the old one is released by the effect
    // below.
    val player = remember(uri) {
        val builder = ExoPlayer.Builder(context)
        if (state.playerIsRemote) builder.setMediaSourceFactory(DefaultMediaSourceFactory(A13MediaPlayback.dataSourceFactory(network!!, media!!)))
        builder.build().apply {
            addListener(object : Player.Listener {
                // Playback errors become the screen message instead of being thrown.
                override fun onPlayerError(error: PlaybackException) = model.report("Playback failed: ${error.message}")
            })
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
            playWhenReady = true
        }
    }
    // Releases the player when the panel leaves composition or a new uri replaces it.
    DisposableEffect(player) { onDispose { player.release() } }
    Text("Playing $uri")
    AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier = Modifier.fillMaxWidth().height(200.dp))
    Button(onClick = model::stopPlayback, content = stopPlaybackButtonLabel)
}
