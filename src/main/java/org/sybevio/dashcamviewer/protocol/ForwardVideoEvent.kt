/*
 * Offers a video event to the producer channel without suspending, ignoring any failure.
 */
package org.sybevio.dashcamviewer.protocol

import kotlinx.coroutines.channels.ProducerScope

internal fun ProducerScope<VideoEvent>.forwardVideoEvent(event: VideoEvent) { trySend(event) }
