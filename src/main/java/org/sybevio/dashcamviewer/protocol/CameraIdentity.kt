/*
 * Serializable record of a camera's identifying strings: unique id, maker, chip, firmware and
 * hardware.
 */
package org.sybevio.dashcamviewer.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CameraIdentity(
    val uuid: String,
    val manufacturer: String,
    val soc: String,
    val firmware: String,
    val hardware: String,
)
