package org.sybevio.dashcamviewer.android

/**
 * Data-class equality compares all four fields, not just the uri.
 */
data class OwnedDownload(val uri: String, val name: String, val mimeType: String, val createdAt: Long)
