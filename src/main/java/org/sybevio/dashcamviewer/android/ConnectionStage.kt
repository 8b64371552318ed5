/*
 * Stages of the camera connection, including its failure and teardown states.
 */
package org.sybevio.dashcamviewer.android

enum class ConnectionStage {
    Disconnected,
    RequestingPermission,
    RequestingNetwork,
    Identifying,
    Connected,
    Denied,
    Unavailable,
    Lost,
    Disconnecting,
}
