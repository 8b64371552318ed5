/*
 * Serializable immutable record of a camera's identity, settings, current values, recording, SD,
 * battery and lock state; nullable fields may be absent.
 */
package org.sybevio.dashcamviewer.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CameraSnapshot(
    val identity: CameraIdentity,
    val rawCapability: String?,
    val advertisedSettings: List<SettingDescriptor>,
    val currentSettingValues: Map<String, Int>,
    val recording: Boolean?,
    val sdStatus: Map<String, String>,
    val batteryValue: String?,
    val currentLockStatus: Boolean?,
)
