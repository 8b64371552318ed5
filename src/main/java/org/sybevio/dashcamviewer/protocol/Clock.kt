/*
 * Abstracts the current time in milliseconds behind a replaceable interface.
 */
package org.sybevio.dashcamviewer.protocol

interface Clock {
    fun nowMillis(): Long
}
