/*
 * The user's answer to a prepared action: acknowledgement, typed phrase and echoed value.
 */
package org.sybevio.dashcamviewer.protocol

public data class ActionConfirmation(
    val acknowledged: Boolean,
    val phrase: String? = null,
    val exactDisplayedValue: String? = null,
)
