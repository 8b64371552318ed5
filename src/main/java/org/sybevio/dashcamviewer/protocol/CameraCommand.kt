/*
 * Models every command the camera client can send as one closed set: actions with no input are
 * singleton objects, and commands that need input carry it as data class fields. Code matching on
 * a command with `when` can therefore cover all cases without an else branch.
 */
package org.sybevio.dashcamviewer.protocol

sealed interface CameraCommand {
    data object StartRecording : CameraCommand
    data object StopRecording : CameraCommand
    data object StartLive : CameraCommand
    data object StopLive : CameraCommand
    data object Snapshot : CameraCommand
    data object LockCurrentRecording : CameraCommand
    data class SwitchCamera(val value: Int) : CameraCommand
    data class DeleteOneFile(val media: RemoteMedia, val typedFilename: String) : CameraCommand
    data class FormatCard(val typedPhrase: String) : CameraCommand
    data class FactoryReset(val typedPhrase: String) : CameraCommand
    /**
     * Settings are addressed by a free-form string key with an integer value, and nothing here
     * checks either one.
     */
    data class SetSetting(val key: String, val value: Int) : CameraCommand
    data class SetClock(val date: String, val zoneId: String) : CameraCommand
    data class SetWifiName(val ssid: String) : CameraCommand
    data class SetWifiPassword(val password: String, val confirmation: String) : CameraCommand
    data object RestartWifi : CameraCommand
    data class SetParking(val open: Boolean) : CameraCommand
}
