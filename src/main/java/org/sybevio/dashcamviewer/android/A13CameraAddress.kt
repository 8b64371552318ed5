package org.sybevio.dashcamviewer.android

object A13CameraAddress {
    /**
     * Media URIs are built on this host, and BoundHttpDataSource rejects any other. The system
     * property dashcam.camera.host points runs and tests at a camera stand-in on this machine.
     */
    val HOST: String = System.getProperty("dashcam.camera.host") ?: "192.168.169.1"
}
