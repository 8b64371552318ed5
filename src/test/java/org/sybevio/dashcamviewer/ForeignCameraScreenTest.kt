/*
 * Runs the connect flow against a FakeA13Camera built as foreign, and checks that identify rejects
 * it and no camera controls appear.
 */
package org.sybevio.dashcamviewer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForeignCameraScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIn(foreign = true)).around(compose)

    @Test
    fun anotherDeviceIsRejected() {
        compose.requestCameraWifi()
        compose.waitForText("Cancel connection")
        // connectCamera can't be used here: it waits for A13 camera connected, which never shows.
        networkArrives()
        compose.waitForText("Unsupported device; A13 controls disabled")
        assertFalse(compose.text().contains("Refresh status"))
    }
}
