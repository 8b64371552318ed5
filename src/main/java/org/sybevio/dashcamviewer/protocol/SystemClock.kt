/*
 * Supplies the current time as epoch milliseconds from the JVM wall clock.
 */
package org.sybevio.dashcamviewer.protocol

internal object SystemClock : Clock { override fun nowMillis(): Long = System.currentTimeMillis() }
