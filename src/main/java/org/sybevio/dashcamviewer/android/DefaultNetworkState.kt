/*
 * Value holding a network's transport name and its validation and internet flags.
 */
package org.sybevio.dashcamviewer.android

data class DefaultNetworkState(
    val transport: String,
    val validated: Boolean,
    val internet: Boolean,
)
