/*
 * Holds an HTTP response's status code, its header map and the raw body bytes.
 */
package org.sybevio.dashcamviewer.protocol

data class HttpReply(val status: Int, val headers: Map<String, String>, val body: ByteArray)
