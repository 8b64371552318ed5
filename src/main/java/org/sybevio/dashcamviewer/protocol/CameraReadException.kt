/*
 * Closed set of failures a camera read can raise, so a when expression over them can cover every
 * case without an else branch.
 */
package org.sybevio.dashcamviewer.protocol

sealed class CameraReadException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    data object WrongCamera : CameraReadException("Connected device does not match the A13 profile")
    data object Timeout : CameraReadException("Camera request timed out")
    data object DisconnectedNetwork : CameraReadException("Camera network is disconnected")
    /**
     * Carries the HTTP status code, which also appears in the message.
     */
    class HttpFailure(val status: Int) : CameraReadException("Camera HTTP request failed ($status)")
    /**
     * Keeps the underlying parse error, when given, as the exception cause.
     */
    class MalformedResponse(cause: Throwable? = null) : CameraReadException(
        "Camera returned a malformed response",
        cause,
    )
    data object UnsupportedResponse : CameraReadException("This camera does not support the requested response")
}
