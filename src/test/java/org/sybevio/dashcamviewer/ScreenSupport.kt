package org.sybevio.dashcamviewer

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import FakeA13Camera
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetwork

typealias Screen = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The camera stand-in from stubs/, on this machine, for one test. */
class StandIn(foreign: Boolean = false) : ExternalResource() {
    val camera = FakeA13Camera(foreign)
    override fun before() {
        forgetEarlierApplication()
        camera.start("127.0.0.1")
    }
    override fun after() = camera.stop()
}

/**
 * Robolectric makes a new Application for each test, while lifecycle's AndroidViewModelFactory keeps
 * the first one in a static field; a device has one Application per process, as this restores.
 */
fun forgetEarlierApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
    .apply { isAccessible = true }.set(null, null)

fun Screen.text(): String = onRoot().printToString(Int.MAX_VALUE) +
    onAllNodes(isDialog()).fetchSemanticsNodes().size.let { if (it > 0) onNode(isDialog()).printToString(Int.MAX_VALUE) else "" }

fun Screen.waitFor(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out; screen:\n${text()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
        waitForIdle()
    }
}

fun Screen.waitForText(text: String) = waitFor { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the first such control outside dialogs, scrolled into view where it scrolls (tabs don't). */
fun Screen.click(text: String) {
    waitFor { onAllNodes(hasText(text) and !hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    val node = onAllNodes(hasText(text) and !hasAnyAncestor(isDialog())).onFirst()
    if (onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) node.performScrollTo()
    node.performClick()
}

fun Screen.clickInDialog(text: String): SemanticsNodeInteraction {
    waitFor { onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    return onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
}

fun Screen.type(label: String, value: String) {
    val inDialog = onAllNodes(hasText(label) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
    onNode(hasText(label)).apply { if (!inDialog) performScrollTo() }.performTextInput(value)
}

fun grant(vararg permissions: String) = shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*permissions)

/** Plays the Wi-Fi network that Android would hand over for the app's request. */
fun networkArrives(id: Int = 77) {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(id)) }
}

/** Types the credentials with the Wi-Fi permission granted, then Connect and the Wi-Fi consent. */
fun Screen.requestCameraWifi(password: String = "12345678") {
    grant(Manifest.permission.NEARBY_WIFI_DEVICES)
    type("Exact camera Wi-Fi name (SSID)", "A13-5F2C9E71")
    type("WPA2 password", password)
    click("Connect")
    clickInDialog("Connect")
}

/** Connects as a user does: credentials, the Wi-Fi consent, the network arriving, identify. */
fun Screen.connectCamera() {
    requestCameraWifi()
    waitForText("Cancel connection")
    networkArrives()
    waitForText("A13 camera connected")
}

/**
 * Robolectric's host has no H.264 decoder: this gives it one through its shadows, which passes each
 * input buffer on as a picture and counts those that hold an access unit.
 */
fun hostH264Decoder(): AtomicInteger {
    val buffers = AtomicInteger()
    val baseline = MediaCodecInfo.CodecProfileLevel().apply {
        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
        level = MediaCodecInfo.CodecProfileLevel.AVCLevel3
    }
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setIsEncoder(false).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                .setProfileLevels(arrayOf(baseline))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
        ).build(),
    )
    ShadowMediaCodec.addDecoder("host.avc.decoder", ShadowMediaCodec.CodecConfig(65536, 320 * 240 * 3 / 2) { input, output ->
        if (input.hasRemaining()) buffers.incrementAndGet()
        output.put(ByteArray(output.remaining()))
    })
    return buffers
}
