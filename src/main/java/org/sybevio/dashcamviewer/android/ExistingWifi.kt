/*
 * Pairs an Android network with whether it is validated.
 */
package org.sybevio.dashcamviewer.android

import android.net.Network

data class ExistingWifi(
    val network: Network,
    val validated: Boolean,
)
