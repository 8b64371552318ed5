/*
 * Concatenates two byte arrays into a new array, with the left operand's bytes first.
 */
package org.sybevio.dashcamviewer.protocol

internal operator fun ByteArray.plus(other: ByteArray): ByteArray {
    val result = ByteArray(size + other.size)
    System.arraycopy(this, 0, result, 0, size)
    System.arraycopy(other, 0, result, size, other.size)
    return result
}
