/*
 * Serializable record of one download: URI, name, MIME type and creation time.
 */
package org.sybevio.dashcamviewer.android

import kotlinx.serialization.Serializable

@Serializable
data class OwnedDownload(val uri: String, val name: String, val mimeType: String, val createdAt: Long)
