/*
 * Calls the sink's rollback from a suspending context.
 */
package org.sybevio.dashcamviewer.protocol

internal suspend fun rollbackSink(sink: TransferSink) { sink.rollback() }
