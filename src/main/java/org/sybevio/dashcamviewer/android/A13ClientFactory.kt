/*
 * Builds an A13Client whose requests and live source share one AndroidCameraTransport bound to the
 * given network. The session supplier and invalidation callback are passed through unchanged.
 */
package org.sybevio.dashcamviewer.android

import android.net.Network
import org.sybevio.dashcamviewer.protocol.A13Client
import org.sybevio.dashcamviewer.protocol.A13ProtocolClient
import org.sybevio.dashcamviewer.protocol.CameraSessionState

object A13ClientFactory {
    fun create(
        network: Network,
        session: () -> CameraSessionState?,
        onSessionInvalidated: () -> Unit,
    ): A13Client {
        val transport = AndroidCameraTransport(network)
        return A13ProtocolClient(
            transport = transport,
            session = session,
            liveSource = NetworkBoundLiveSource(transport),
            onSessionInvalidated = onSessionInvalidated,
        )
    }
}
