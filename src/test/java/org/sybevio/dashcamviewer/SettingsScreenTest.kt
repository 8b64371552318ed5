/*
 * Drives the Settings tab on a connected camera: an advertised setting, the camera's Wi-Fi name
 * and password, and the typed-phrase commands Format card and Factory reset. Each change goes
 * through its dialogs and is then checked on the camera.
 */
package org.sybevio.dashcamviewer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val camera get() = standIn.camera

    private fun openSettings() {
        compose.connectCamera()
        compose.click("Settings")
        // rec_resolution showing 1080P marks the settings as read from the camera.
        compose.waitForText("rec_resolution: 1080P")
    }

    @Test
    fun changesAnAdvertisedSetting() {
        openSettings()
        compose.click("720P")
        compose.waitForText("Current value: 1080P")
        compose.clickInDialog("Confirm")
        compose.waitForText("SetSetting: Confirmed")
        compose.waitForText("rec_resolution: 720P")
        // The choice must reach the camera: after 720P its stored rec_resolution is 1.
        assertEquals(1, camera.settingValue("rec_resolution"))
    }

    @Test
    fun changesTheCameraWifiNameAndPassword() {
        openSettings()
        compose.type("New camera Wi-Fi name", "Dashcam-Home")
        compose.click("Set Wi-Fi name")
        compose.clickInDialog("Confirm")
        compose.waitForText("SetWifiName: Confirmed")
        assertEquals("Dashcam-Home", camera.ssid())
        // Renaming the Wi-Fi ends the session, and the app doesn't identify again by itself, so
        // Refresh status on the Camera tab must reconnect before the password step.
        compose.waitForText("Camera session ended; identify again manually")
        compose.click("Camera")
        compose.click("Refresh status")
        compose.waitForText("A13 camera connected")
        compose.click("Settings")
        compose.type("New camera Wi-Fi password", "new-secret-1")
        compose.type("Repeat new camera Wi-Fi password", "new-secret-1")
        compose.click("Set Wi-Fi password")
        // The password change asks to Continue rather than Confirm, and it ends AcceptedUnverified
        // rather than Confirmed.
        compose.clickInDialog("Continue")
        compose.waitForText("SetWifiPassword: AcceptedUnverified")
        assertEquals("new-secret-1", camera.password())
    }

    @Test
    fun formatsTheCardWithItsTypedPhrase() {
        openSettings()
        compose.click("Format card")
        compose.type("Typed confirmation", "ERASE ALL")
        compose.clickInDialog("Confirm")
        compose.waitForText("Current value: status normal")
        compose.clickInDialog("Confirm")
        compose.waitForText("FormatCard: AcceptedUnverified")
        assertTrue(camera.files("LOOP").isEmpty())
    }

    @Test
    fun factoryResetNeedsItsTypedPhrase() {
        openSettings()
        compose.click("Factory reset")
        // A wrong phrase still passes both dialogs, but the command ends in CameraCommandRejected;
        // only RESET CAMERA goes through.
        compose.type("Typed confirmation", "reset")
        compose.clickInDialog("Confirm")
        compose.clickInDialog("Confirm")
        compose.waitForText("CameraCommandRejected")
        compose.click("Factory reset")
        compose.type("Typed confirmation", "RESET CAMERA")
        compose.clickInDialog("Confirm")
        compose.clickInDialog("Confirm")
        compose.waitForText("FactoryReset: AcceptedUnverified")
        // After the reset the camera reports parking off.
        assertFalse(camera.parking())
    }
}
