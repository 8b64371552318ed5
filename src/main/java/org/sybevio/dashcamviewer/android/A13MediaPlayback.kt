/*
 * Turns a RemoteMedia into a plain-HTTP URI on A13CameraAddress.HOST using its exact camera path.
 * It also makes a data source factory that fetches only that URI over the given network.
 */
package org.sybevio.dashcamviewer.android

import android.net.Network
import android.net.Uri
import androidx.media3.datasource.DataSource
import org.sybevio.dashcamviewer.protocol.RemoteMedia

object A13MediaPlayback {
    fun uri(media: RemoteMedia): Uri = Uri.Builder()
        .scheme("http")
        .authority(A13CameraAddress.HOST)
        .path(media.exactCameraPath)
        .build()

    fun dataSourceFactory(
        network: Network,
        media: RemoteMedia,
    ): DataSource.Factory = BoundHttpDataSource.Factory(network, uri(media))
}
