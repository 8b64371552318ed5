/*
 * Runs the suspending block in the caller's own context and returns its result.
 */
package org.sybevio.dashcamviewer.protocol

internal suspend fun <T> ioBlock(block: suspend () -> T): T = block()
