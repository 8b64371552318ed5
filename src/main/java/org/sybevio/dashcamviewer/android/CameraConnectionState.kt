/*
 * Immutable snapshot of the camera link, defaulting to Disconnected with no network, not owned,
 * and generation 0.
 */
package org.sybevio.dashcamviewer.android

import android.net.Network
import android.net.NetworkCapabilities

data class CameraConnectionState(
    val stage: ConnectionStage = ConnectionStage.Disconnected,
    val network: Network? = null,
    val owned: Boolean = false,
    val message: String = "Disconnected",
    val generation: Long = 0,
    val networkCapabilities: NetworkCapabilities? = null,
)
