package org.sybevio.dashcamviewer.android

object A13CameraAddress {
    /**
     * Media URIs are built on this host, and BoundHttpDataSource rejects any other.
     */
    const val HOST = "192.168.169.1"
}
