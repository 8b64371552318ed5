/*
 * Discards every transfer event, for callers that only need a download to finish.
 */
package org.sybevio.dashcamviewer

import kotlinx.coroutines.flow.FlowCollector

import org.sybevio.dashcamviewer.protocol.TransferEvent

internal object IgnoringTransferCollector : FlowCollector<TransferEvent> {
  override suspend fun emit(value: TransferEvent) = Unit
}
