/*
 * Immutable snapshot pairing the camera's identity with a generation number and four activity
 * flags.
 */
package org.sybevio.dashcamviewer.protocol

data class CameraSessionState(
    val identity: CameraIdentity,
    val generation: Long,
    val recording: Boolean,
    val liveActive: Boolean,
    val remotePlaybackActive: Boolean,
    val downloadActive: Boolean,
)
