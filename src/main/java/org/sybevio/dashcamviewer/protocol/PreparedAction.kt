/*
 * A camera command bundled with its target, confirmation kind and expiry. Only module code can
 * construct it or read the nonce.
 */
package org.sybevio.dashcamviewer.protocol

class PreparedAction internal constructor(
    val cameraUuid: String,
    val connectionGeneration: Long,
    val command: CameraCommand,
    val relevantCurrentValue: String?,
    val requiredConfirmation: ConfirmationKind,
    val expiresAtEpochMillis: Long,
    internal val nonce: String,
)
