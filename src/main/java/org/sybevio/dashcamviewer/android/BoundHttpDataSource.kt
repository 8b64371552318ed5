/*
 * Media3 HTTP source that fetches one permitted camera media URI over a given Android network.
 * open checks the URI, sends a GET with an optional Range header, validates the status and keeps
 * the body. read streams that body and counts down the remaining bytes. close releases the
 * response and ends the transfer. Factory makes a fresh instance bound to the same URI.
 */
package org.sybevio.dashcamviewer.android

import android.net.Network
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSource

class BoundHttpDataSource(
    private val network: Network,
    private val allowedUri: Uri,
) : BaseDataSource(true), HttpDataSource {
    /**
     * Sockets come from the bound network, with no proxy, retries or cache. Redirects are not
     * followed, so a 3xx reply fails open's status check instead of leaving the camera host.
     */
    private val client = OkHttpClient.Builder()
        .socketFactory(network.socketFactory)
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .cache(null)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private var uri: Uri? = null
    private var response: Response? = null
    private var source: BufferedSource? = null
    /**
     * Bytes still expected from the body. C.LENGTH_UNSET (-1) means unknown, which is also what
     * OkHttp's contentLength returns when no length is sent.
     */
    private var remaining: Long = C.LENGTH_UNSET.toLong()
    /**
     * Set only after a successful open, so close calls transferEnded once and only for a transfer
     * that started.
     */
    private var opened = false
    private var responseHeaders: Map<String, List<String>> = emptyMap()
    override fun getUri(): Uri? = uri
    override fun getResponseHeaders(): Map<String, List<String>> = responseHeaders
    override fun getResponseCode(): Int = response?.code ?: -1

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val exactUri = dataSpec.uri
        // Only the exact media item selected from the camera's card listing may be fetched.
        require(exactUri == allowedUri && exactUri.host == A13CameraAddress.HOST && exactUri.scheme == "http" && exactUri.path?.startsWith("/mnt/card/") == true) { "Remote media must be the selected A13 listing item." }
        val requestBuilder = Request.Builder().url(exactUri.toString()).get()
        // Example: position 100 with length 50 sends bytes=100-149, while position 100 with an
        // unset length sends the open-ended bytes=100-.
        val hasRange = dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET.toLong()
        if (hasRange) {
            val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) "" else "${dataSpec.position + dataSpec.length - 1}"
            requestBuilder.header("Range", "bytes=${dataSpec.position}-$end")
        }
        // Stored before the status checks, so close can still release the response when open
        // throws.
        val response = client.newCall(requestBuilder.build()).execute().also { this.response = it }
        if (response.code !in setOf(200, 206)) throw HttpDataSource.InvalidResponseCodeException(response.code, response.message, null, response.headers.toMultimap(), dataSpec, ByteArray(0))
        // A ranged request must get 206, because a 200 would deliver the file from byte 0 and
        // misplace playback.
        if (hasRange && response.code != 206) throw HttpDataSource.InvalidResponseCodeException(response.code, "Camera did not honor media range", null, response.headers.toMultimap(), dataSpec, ByteArray(0))
        val body = response.body ?: throw HttpDataSource.HttpDataSourceException("Camera returned no media body", dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        source = body.source()
        this.uri = exactUri
        responseHeaders = response.headers.toMultimap()
        remaining = body.contentLength()
        opened = true
        transferStarted(dataSpec)
        // Returns the requested length when one is given; otherwise it returns the body length,
        // which may be -1 (unset).
        return if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // A null source, as before open or after close, reads as end of input.
        val read = source?.read(buffer, offset, length) ?: -1
        if (read < 0) {
            remaining = 0
            return C.RESULT_END_OF_INPUT
        }
        if (remaining != C.LENGTH_UNSET.toLong()) remaining -= read
        bytesTransferred(read)
        return read
    }

    override fun close() {
        uri = null
        source = null
        response?.close()
        response = null
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    override fun setRequestProperty(name: String, value: String) = throw UnsupportedOperationException("Arbitrary remote headers are disabled")
    override fun clearRequestProperty(name: String) = Unit
    override fun clearAllRequestProperties() = Unit

    class Factory(
        private val network: Network,
        private val allowedUri: Uri,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource = BoundHttpDataSource(network, allowedUri)
    }
}
