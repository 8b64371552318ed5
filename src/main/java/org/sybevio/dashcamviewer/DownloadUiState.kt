/*
 * Snapshot of download progress that the service renders into its notification.
 */
package org.sybevio.dashcamviewer

data class DownloadUiState(
    val active: Boolean = false,
    val name: String? = null,
    val bytes: Long = 0,
    val expected: Long? = null,
    val message: String? = null
)
