package org.sybevio.dashcamviewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.io.File
import org.sybevio.dashcamviewer.android.ConnectionStage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StandIn is the outer rule, so the earlier Application is forgotten and the camera is
     * listening before the compose rule launches MainActivity, and the activity closes before the
     * camera stops.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val camera get() = standIn.camera

    @Test
    fun startShowsTabsConnectionAndDefaultNetwork() {
        val screen = compose.text()
        // The brackets match how printToString lists a node's text, so each tab title must appear
        // as a whole text value.
        MainTab.entries.forEach { assertTrue(screen.contains("[${it.title}]")) }
        assertTrue(screen.contains("Camera: Disconnected - Disconnected"))
        // Only the prefix up to internet= is checked, so the test holds whatever value follows it.
        assertTrue(screen.contains("Default network: Mobile data; internet="))
    }

    @Test
    fun connectsWithCredentialsAndShowsTheSnapshot() {
        compose.connectCamera()
        compose.waitForText("HUAXIN DVR-A13-")
        val screen = compose.text()
        assertTrue(screen.contains("Recording: no"))
        assertTrue(screen.contains("Battery: 87%"))
        assertTrue(screen.contains("Lock: not locked"))
        assertTrue(screen.contains("SD card: status normal"))
    }

    @Test
    fun badPasswordShowsTheControllersMessage() {
        // "short" is 5 characters, fewer than the 8 a WPA2 passphrase needs, so the request must
        // end with this message.
        compose.requestCameraWifi(password = "short")
        compose.waitForText("Enter a supported WPA2 passphrase.")
    }

    @Test
    fun withoutPermissionTheRequestIsShownThenDenied() {
        compose.click("Connect")
        compose.waitForText("Waiting for Android Wi-Fi permission")
        // Connect without the permission makes the activity ask for it; the test answers that
        // request itself, and -1 in the results is PackageManager.PERMISSION_DENIED.
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        compose.waitForText("Wi-Fi permission denied")
    }

    @Test
    fun borrowsAnAlreadyConnectedWifi() {
        compose.click("Use already-connected Wi-Fi")
        compose.waitForText("Wi-Fi network")
        // Picks the first network in the list by its radio-button role, scrolling it into view
        // first.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).onFirst().performScrollTo().performClick()
        compose.click("Use selected Wi-Fi")
        compose.waitForText("A13 camera connected")
        compose.waitForText("HUAXIN")
    }

    @Test
    fun disconnectAndLossClearTheSession() {
        compose.connectCamera()
        compose.click("Disconnect")
        compose.waitForText("Camera: Disconnected")
        assertFalse(compose.text().contains("HUAXIN"))
        // Connects again so the loss below hits a fresh session, not the one Disconnect already
        // ended.
        compose.connectCamera()
        compose.waitForText("HUAXIN")
        val cm = compose.activity.getSystemService(android.net.ConnectivityManager::class.java)
        // Id 77 is the one networkArrives hands over by default; toList copies the callbacks, so
        // one that unregisters inside onLost can't disturb the loop.
        shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(org.robolectric.shadows.ShadowNetwork.newInstance(77)) }
        compose.waitForText("Camera network lost")
        assertFalse(compose.text().contains("HUAXIN"))
    }

    @Test
    fun refreshStatusReadsTheCameraAgain() {
        compose.connectCamera()
        // Sets rec=1 on the camera's HTTP endpoint directly, bypassing the app, so Recording: yes
        // can only show if Refresh status reads the camera again.
        java.net.URL("http://127.0.0.1/app/setparamvalue?param=rec&value=1").readText()
        compose.click("Refresh status")
        compose.waitForText("Recording: yes")
    }

    @Test
    fun commandsRunWithTheirConfirmation() {
        compose.connectCamera()
        // Start recording runs without a dialog; the later commands open a confirmation dialog
        // first.
        compose.click("Start recording")
        compose.waitForText("StartRecording: Confirmed")
        assertTrue(camera.isRecording())
        compose.click("Lock current recording")
        compose.waitForText("Current value: Not locked")
        compose.clickInDialog("Confirm")
        compose.waitForText("LockCurrentRecording: Confirmed")
        assertTrue(camera.isLocked())
        compose.click("Take snapshot")
        compose.waitForText("Snapshot: AcceptedUnverified")
        assertEquals(2, camera.files("EVENT").count { it.endsWith(".jpg") })
        compose.click("Switch camera")
        compose.clickInDialog("Confirm")
        compose.waitForText("SwitchCamera: Confirmed")
        assertEquals(1, camera.currentCamera())
        compose.click("Parking mode on")
        compose.clickInDialog("Confirm")
        compose.waitForText("SetParking: Confirmed")
        assertTrue(camera.parking())
        compose.click("Stop recording")
        compose.waitForText("Current value: Recording")
        // Cancel must leave recording on; the second Stop then confirms for real.
        compose.clickInDialog("Cancel")
        assertTrue(camera.isRecording())
        compose.click("Stop recording")
        compose.clickInDialog("Confirm")
        compose.waitForText("StopRecording: Confirmed")
        assertFalse(camera.isRecording())
    }

    @Test
    fun liveViewAndSampleWriteTheCamerasFrames() {
        compose.connectCamera()
        // Recording starts first: liveViewFailureShowsItsReason starts live without it and gets
        // Camera refused live view.
        compose.click("Start recording")
        compose.waitForText("StartRecording: Confirmed")
        compose.click("Start live")
        compose.waitFor { camera.liveMode() }
        compose.click("Save live H.264 sample\u2026")
        // Save opens the document picker; the test answers it with a temp file's Uri, and the app
        // writes the sample there.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val sample = File.createTempFile("live", ".h264")
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(sample)))
        compose.waitForText("Stop sample")
        // A P slice sent in FU-A pieces reaches the sample too, not only the key frames.
        compose.waitFor { sample.readBytes().toList().windowed(5).any { it == listOf<Byte>(0, 0, 0, 1, 0x41) } }
        compose.click("Stop sample")
        // The sample must begin with an Annex B start code, 0 0 0 1.
        assertArrayEquals(byteArrayOf(0, 0, 0, 1), sample.readBytes().copyOf(4))
        compose.click("Stop live")
        compose.waitForText("Start live")
        compose.waitFor { !camera.liveMode() }
        assertTrue(camera.requestLog().any { it.startsWith("TEARDOWN") })
        compose.click("Start live")
        // Restarting live must send a second PLAY and exactly two DESCRIBE / requests in all, one
        // per start.
        compose.waitFor { camera.requestLog().count { it.startsWith("PLAY") } == 2 }
        assertEquals(listOf("DESCRIBE /", "DESCRIBE /"), camera.requestLog().filter { it.startsWith("DESCRIBE") })
    }

    @Test
    fun liveViewFailureShowsItsReason() {
        compose.connectCamera()
        compose.click("Start live")
        compose.waitForText("Camera refused live view")
    }

    @Test
    fun setsTheCameraClock() {
        compose.connectCamera()
        compose.click("Set camera clock\u2026")
        compose.clickInDialog("Continue")
        compose.clickInDialog("Set clock")
        compose.waitForText("SetClock: AcceptedUnverified")
        assertTrue(camera.clock().endsWith(java.time.ZoneId.systemDefault().id))
    }

    @Test
    fun backgroundEndsLiveViewAndReleasesTheOwnedNetwork() {
        compose.connectCamera()
        compose.click("Start recording")
        compose.waitForText("StartRecording: Confirmed")
        compose.click("Start live")
        compose.waitFor { camera.liveMode() && camera.requestLog().any { it.startsWith("PLAY") } }
        // CREATED is the state after onStop, the app in the background; that alone must drop the
        // app's Wi-Fi and end live view.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val networks = (compose.activity.application as DashcamApplication).container.networks
        compose.waitFor { networks.state.value.stage == ConnectionStage.Disconnected && networks.currentNetwork() == null }
        compose.waitFor { camera.requestLog().any { it.startsWith("TEARDOWN") } }
    }
}
