package org.sybevio.dashcamviewer.protocol

/**
 * Narrow LAN transport for HTTP requests, streamed downloads and raw sockets to the camera.
 */
interface CameraTransport {
    suspend fun get(path: String, query: List<Pair<String, String>> = emptyList()): HttpReply
    /**
     * The expected total is nullable, so progress callbacks must cope with an unknown size.
     */
    suspend fun stream(path: String, sink: TransferSink, onBytes: (transferred: Long, expected: Long?) -> Unit)
    fun openSocket(): CameraSocket
}
