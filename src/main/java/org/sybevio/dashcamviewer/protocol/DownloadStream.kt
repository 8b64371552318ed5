/*
 * Streams a camera file into a sink, copying each progress callback into the caller's refs and the
 * event channel.
 */
package org.sybevio.dashcamviewer.protocol

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<TransferEvent>.streamDownload(
    client: A13ProtocolClient,
    media: RemoteMedia,
    sink: TransferSink,
    transferred: Ref.LongRef,
    expected: Ref.ObjectRef<Long?>,
) {
    client.transport.stream(media.exactCameraPath, sink) { progress, size ->
        transferred.element = progress
        expected.element = size
        // trySend never suspends, so an event is dropped when the channel is full or closed.
        trySend(TransferEvent(progress, size))
    }
}
