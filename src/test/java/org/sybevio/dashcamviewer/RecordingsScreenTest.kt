/*
 * Exercises the Recordings and Downloads tabs against the camera: folder listing and paging, photo
 * viewing, playback, downloads through DownloadService and deletion by typed name. Each test
 * connects through openFolder, then checks the screen text and, where it can, the camera's request
 * log or file list. Tests that play call hostH264Decoder before playback, and its counter shows
 * how many frames reached the decoder. Robolectric only records started services, so the download
 * tests build DownloadService by hand from the intent the app sent.
 */
package org.sybevio.dashcamviewer

import android.app.Notification
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingsScreenTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val camera get() = standIn.camera

    /**
     * Connects, opens the Recordings tab and then the named folder's button, and waits until the
     * folder header names it.
     */
    private fun openFolder(folder: String) {
        compose.connectCamera()
        compose.click("Recordings")
        compose.click(folder)
        compose.waitForText("Folder $folder")
    }

    @Test
    fun browsesFoldersAndPages() {
        openFolder("LOOP")
        compose.waitForText("20261216_101700_F.mp4")
        assertTrue(compose.text().contains("20261216_101500_F.ts"))
        compose.click("Next")
        // The next page starts at item 51, so the .ts from the first page must drop out of the
        // list.
        compose.waitForText("from item 51")
        compose.waitFor { !compose.text().contains("20261216_101500_F.ts") }
        compose.click("Previous")
        compose.waitForText("20261216_101500_F.ts")
        compose.click("EVENT")
        compose.waitForText("20261216_101530_F.jpg")
        compose.click("Refresh")
        compose.waitForText("20261216_101545_F.mp4")
    }

    @Test
    fun viewsAPhoto() {
        openFolder("EVENT")
        compose.waitForText("20261216_101530_F.jpg")
        compose.click("View")
        compose.waitForText("Close photo")
        compose.click("Close photo")
        compose.waitFor { !compose.text().contains("Close photo") }
    }

    /** Plays the row's recording through to its end: the decoder gets each of its 50 frames. */
    private fun playsThrough(row: Int, decoded: AtomicInteger) {
        decoded.set(0)
        // Rows are found by their Play buttons; get(row) takes them in listing order.
        compose.onAllNodes(hasText("Play")).get(row).performScrollTo().performClick()
        compose.waitForText("Stop playback")
        // Stops on the 50th decoded frame or on a failure message, so a failure ends the wait
        // early and the assertion below reports it.
        compose.waitFor { decoded.get() >= 50 || compose.text().contains("Playback failed") }
        assertFalse(compose.text().contains("Playback failed"))
    }

    @Test
    fun playsTsAndMp4RecordingsFromTheCamera() {
        val decoded = hostH264Decoder()
        openFolder("LOOP")
        compose.waitForText("20261216_101500_F.ts")
        // Row 2 is the .ts and row 0 the newest .mp4; the request log shows each was read from its
        // own path on the card.
        playsThrough(2, decoded)
        assertTrue(camera.requestLog().contains("GET /mnt/card/LOOP/20261216_101500_F.ts"))
        compose.click("Stop playback")
        compose.waitFor { !compose.text().contains("Stop playback") }
        playsThrough(0, decoded)
        assertTrue(camera.requestLog().contains("GET /mnt/card/LOOP/20261216_101700_F.mp4"))
    }

    @Test
    fun downloadsThroughTheServiceIntoTheHistory() {
        val decoded = hostH264Decoder()
        openFolder("LOOP")
        compose.waitForText("20261216_101500_F.ts")
        // The first Download belongs to row 0, the .mp4; without POST_NOTIFICATIONS the app first
        // explains its notification.
        compose.click("Download")
        compose.waitForText("DashcamViewer uses an ongoing notification")
        compose.clickInDialog("Continue without notifications")
        val start = shadowOf(compose.activity.application).nextStartedService
        assertEquals(DownloadService.ACTION_START, start.action)
        // Runs the service with the app's own start intent; its foreground notification must be
        // ongoing, and its first action must be the cancel intent.
        val service = Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags and Notification.FLAG_ONGOING_EVENT)
        assertEquals(DownloadService.ACTION_CANCEL, shadowOf(notification.actions[0].actionIntent).savedIntent.action)
        compose.waitForText("Download completed")
        compose.click("Downloads")
        compose.waitForText("video/mp4")
        // The saved name adds a dash and a suffix to the camera's file name and keeps .mp4.
        assertTrue(Regex("20261216_101700_F-[^ ]+\\.mp4 \\(video/mp4\\)").containsMatchIn(compose.text()))
        compose.click("Share")
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        playsThrough(0, decoded)
        // Row 0 on the Downloads tab plays the saved MediaStore copy, not the camera's file.
        assertTrue(compose.text().contains("Playing content://media/"))
    }

    @Test
    fun cancelsADownloadInTheApp() {
        // With notifications granted there is no explanation dialog, so Download starts at once.
        grant(android.Manifest.permission.POST_NOTIFICATIONS)
        openFolder("LOOP")
        compose.waitForText("20261216_101500_F.ts")
        compose.click("Download")
        compose.waitForText("Cancel download")
        compose.click("Cancel download")
        compose.waitForText("Download cancelled")
        val container = (compose.activity.application as DashcamApplication).container
        assertFalse(container.hasActiveDownload())
        compose.click("Download")
        compose.waitForText("Cancel download")
        // The service is never run with ACTION_START here, yet a new instance given only
        // ACTION_CANCEL must end the download and clear the container's active download.
        val cancel = Intent(compose.activity, DownloadService::class.java).setAction(DownloadService.ACTION_CANCEL)
        Robolectric.buildService(DownloadService::class.java, cancel).create().startCommand(0, 1)
        compose.waitForText("Download cancelled")
        assertFalse(container.hasActiveDownload())
    }

    @Test
    fun deletesOneFileWithItsTypedName() {
        openFolder("LOOP")
        compose.waitForText("20261216_101700_F.mp4")
        compose.click("Delete")
        // The typed file name is the first confirmation; the second dialog then shows the file as
        // the current value.
        compose.type("Typed confirmation", "20261216_101700_F.mp4")
        compose.clickInDialog("Confirm")
        compose.waitForText("Current value: 20261216_101700_F.mp4")
        compose.clickInDialog("Confirm")
        compose.waitForText("DeleteOneFile: AcceptedUnverified")
        assertFalse(camera.files("LOOP").any { it.endsWith("20261216_101700_F.mp4") })
    }
}
