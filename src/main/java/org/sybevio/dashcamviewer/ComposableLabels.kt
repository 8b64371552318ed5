/*
 * Each value here is a composable lambda that draws one fixed Text string, ready to pass into a
 * Compose slot parameter. The ones typed RowScope.() -> Unit match the content slot of Material
 * buttons. The plain () -> Unit ones match slots with no receiver. Because they are top-level
 * vals, each lambda is built once when the file is first loaded and the same instance is handed to
 * every caller on each recomposition. The strings are written here as literals rather than read
 * from resources.
 */
package org.sybevio.dashcamviewer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text does not use the RowScope receiver; the receiver is there only so the lambda fits a
 * button's content slot. connectOutlinedButtonLabel shows the same "Connect" text but is a
 * separate value, so editing one leaves the other unchanged.
 */
internal val connectButtonLabel: @Composable RowScope.() -> Unit = { Text("Connect") }

/**
 * Several values in this file show "Cancel" (this one, cancelSetClockButtonLabel, the
 * clock-dialog, password and confirm variants). Each can be reworded on its own without touching
 * the others.
 */
internal val cancelConnectButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Without a receiver, this type fits slots that take () -> Unit, such as a dialog's title or text,
 * but not a button's RowScope content slot.
 */
internal val connectWifiQuestionText: @Composable () -> Unit = { Text("Connect to camera Wi-Fi?") }

internal val connectingWifiWarningText: @Composable () -> Unit = {
    Text("Connecting may disconnect your current Wi-Fi. Mobile data may remain available.")
}

internal val allowNotificationsButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Allow notifications") }

internal val continueWithoutNotificationsButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Continue without notifications") }

internal val downloadProgressNotificationText: @Composable () -> Unit = { Text("Download progress notification") }

/**
 * This is the longest literal in the file. Compose wraps it across lines inside whatever width the
 * slot gives it.
 */
internal val notificationExplanationText: @Composable () -> Unit = {
    Text("DashcamViewer uses an ongoing notification with a Cancel action while this download runs. If notifications are denied, the notification may be hidden; in-app cancellation remains available.")
}

/**
 * Text-field label slots take a plain composable, which is why these field captions have no
 * RowScope receiver.
 */
internal val exactSsidLabelText: @Composable () -> Unit = { Text("Exact camera Wi-Fi name (SSID)") }

internal val wpa2PasswordLabelText: @Composable () -> Unit = { Text("WPA2 password") }

internal val connectOutlinedButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Connect") }

internal val useConnectedWifiButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Use already-connected Wi-Fi") }

internal val disconnectButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Disconnect") }

internal val cancelConnectionButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel connection") }

internal val useSelectedWifiButtonLabel: @Composable RowScope.() -> Unit = { Text("Use selected Wi-Fi") }

internal val refreshStatusButtonLabel: @Composable RowScope.() -> Unit = { Text("Refresh status") }

internal val startRecordingButtonLabel: @Composable RowScope.() -> Unit = { Text("Start recording") }

internal val takeSnapshotButtonLabel: @Composable RowScope.() -> Unit = { Text("Take snapshot") }

internal val stopLiveButtonLabel: @Composable RowScope.() -> Unit = { Text("Stop live") }

internal val saveLiveSampleButtonLabel: @Composable RowScope.() -> Unit = { Text("Save live H.264 sample\u2026") }

internal val stopSampleButtonLabel: @Composable RowScope.() -> Unit = { Text("Stop sample") }

internal val stopPlaybackButtonLabel: @Composable RowScope.() -> Unit = { Text("Stop playback") }

internal val refreshButtonLabel: @Composable RowScope.() -> Unit = { Text("Refresh") }

internal val previousButtonLabel: @Composable RowScope.() -> Unit = { Text("Previous") }

internal val nextButtonLabel: @Composable RowScope.() -> Unit = { Text("Next") }

internal val viewButtonLabel: @Composable RowScope.() -> Unit = { Text("View") }

internal val playButtonLabel: @Composable RowScope.() -> Unit = { Text("Play") }

internal val downloadButtonLabel: @Composable RowScope.() -> Unit = { Text("Download") }

internal val closePhotoButtonLabel: @Composable RowScope.() -> Unit = { Text("Close photo") }

internal val cancelDownloadButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Cancel download") }

internal val shareButtonLabel: @Composable RowScope.() -> Unit = { Text("Share") }

/**
 * This value and the two after it label the fields for the new Wi-Fi name, the password and the
 * repeated password. Each caption stays a separate value.
 */
internal val newCameraWifiNameLabelText: @Composable () -> Unit = { Text("New camera Wi-Fi name") }

internal val newCameraWifiPasswordLabelText: @Composable () -> Unit =
    { Text("New camera Wi-Fi password") }

internal val repeatNewCameraWifiPasswordLabelText: @Composable () -> Unit =
    { Text("Repeat new camera Wi-Fi password") }

internal val setCameraClockOutlinedButtonLabel: @Composable RowScope.() -> Unit = { Text("Set camera clock\u2026") }

internal val setClockButtonLabel: @Composable RowScope.() -> Unit = { Text("Set clock") }

internal val cancelSetClockButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val setCameraClockQuestionText: @Composable () -> Unit = { Text("Set camera clock?") }

internal val continueClockDialogButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Continue") }

internal val cancelClockDialogButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val continuePasswordButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Continue") }

internal val cancelPasswordButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val confirmButtonLabel: @Composable RowScope.() -> Unit = { Text("Confirm") }

internal val cancelConfirmButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
