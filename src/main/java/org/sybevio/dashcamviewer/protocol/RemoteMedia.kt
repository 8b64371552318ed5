/*
 * Describes one camera file by identity, exact path, folder, raw metadata and an optional size in
 * KiB.
 */
package org.sybevio.dashcamviewer.protocol

class RemoteMedia internal constructor(
    val cameraIdentity: CameraIdentity,
    val exactCameraPath: String,
    val folder: MediaFolder,
    val rawMetadata: Map<String, String>,
    val reportedSizeKiB: Long?,
)
