/*
 * A serializable enum of the five folders a RemoteMedia item is listed under.
 */
package org.sybevio.dashcamviewer.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class MediaFolder { LOOP, EVENT, EMR, PARK, RACE }
