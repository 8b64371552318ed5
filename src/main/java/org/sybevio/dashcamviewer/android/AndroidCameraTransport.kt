/*
 * Gives the camera protocol layer HTTP and raw socket access to the camera over one given Android
 * Network. Control calls go through get, which allows only a fixed set of API names under /app/
 * and buffers a reply of at most 1 MiB. File downloads go through stream, which copies chunks into
 * a TransferSink and reports progress. openSocket returns a socket bound to the same network, and
 * connect must run before write or readSome. Each HTTP call builds its own OkHttpClient on the
 * network's socket factory, with no proxy, redirects, retries or cache.
 */
package org.sybevio.dashcamviewer.android

import android.net.Network
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.sybevio.dashcamviewer.protocol.CameraSocket
import org.sybevio.dashcamviewer.protocol.CameraTransport
import org.sybevio.dashcamviewer.protocol.HttpReply
import org.sybevio.dashcamviewer.protocol.TransferSink

internal class AndroidCameraTransport(private val network: Network) : CameraTransport {
    /**
     * Fixed plain-HTTP origin on port 80; every request URL is built from this by appending path
     * segments.
     */
    private val base = HttpUrl.Builder().scheme("http").host(CAMERA_HOST).port(80).build()

    /**
     * A new client per call lets get use a 15 s read timeout and stream use 30 s, while both keep
     * the same network binding.
     */
    private fun client(readTimeout: Long): OkHttpClient {
        return OkHttpClient.Builder()
            .socketFactory(network.socketFactory)
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cache(null)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    override suspend fun get(path: String, query: List<Pair<String, String>>): HttpReply = withContext(Dispatchers.IO) {
        // Only the first segment after /app/ is checked: "/app/getfilelist" passes, while
        // "/app/foo" or "/files/x" throw IllegalArgumentException before any request is made.
        require(path.startsWith("/app/") && path.removePrefix("/app/").substringBefore('/') in API_PATHS) { "Unsupported camera path." }
        val url = base.newBuilder().addPathSegments(path.trimStart('/')).apply {
            query.forEach { addQueryParameter(it.first, it.second) }
        }.build()
        val request = Request.Builder().url(url).get().build()
        client(15).newCall(request).execute().use { response ->
            check((response.body?.contentLength() ?: 0L) <= 1_048_576L) { "Camera control response exceeded 1 MiB" }
            val body = response.body?.source()?.let { source ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = source.read(buffer, 0, 8192)
                    if (read < 0) break
                    // Running cap: with 1,048,000 bytes already held, a further 8192-byte read
                    // fails here instead of growing the buffer.
                    check(output.size() + read <= 1_048_576) { "Camera control response exceeded 1 MiB" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            HttpReply(
                response.code,
                response.headers.toMultimap().mapValues { (_, values) -> values.joinToString(",") },
                body,
            )
        }
    }

    override suspend fun stream(
        path: String,
        sink: TransferSink,
        onBytes: (Long, Long?) -> Unit,
    ): Unit = withContext(Dispatchers.IO) {
        // Rejects control characters, backslashes, a query or a fragment, so the path can only
        // name a resource on the camera host.
        require(path.all { it >= ' ' && it != '\\' } && '?' !in path && '#' !in path)
        val url = base.newBuilder().addPathSegments(path.trimStart('/')).build()
        val request = Request.Builder().url(url).get().build()
        client(30).newCall(request).execute().use { response ->
            check(response.code == 200) { "Camera download failed (${response.code})." }
            // A missing or non-numeric Content-Length gives null, and progress is then reported
            // without a total.
            val declared = response.header("Content-Length")?.toLongOrNull()
            val source = checkNotNull(response.body) { "Camera returned no file body." }.source()
            val buffer = ByteArray(65536)
            var total = 0L
            while (true) {
                val read = source.read(buffer, 0, buffer.size)
                if (read < 0) break
                sink.write(buffer, 0, read)
                total += read
                // Called after each chunk with the running total, for example (65536, 1000000)
                // after the first full buffer.
                onBytes(total, declared)
            }
            // Catches a body that ends early or runs long. This check happens only after every
            // byte has already gone into the sink.
            check(declared == null || declared == total) { "Downloaded byte count did not match Content-Length." }
        }
    }

    override fun openSocket(): CameraSocket {
        val socket = network.socketFactory.createSocket()
        // Binds the socket to the camera network so its traffic avoids the default route.
        network.bindSocket(socket)
        return AndroidBoundSocket(socket, CAMERA_HOST, 554)
    }

    private class AndroidBoundSocket(
        private val socket: Socket,
        private val host: String,
        private val port: Int,
    ) : CameraSocket {
        override suspend fun connect() = withContext(Dispatchers.IO) {
            socket.connect(InetSocketAddress(host, port), 5_000)
            // Five-second read timeout applied after the connect, which has its own five-second
            // limit.
            socket.soTimeout = 5_000
        }

        override suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
            socket.getOutputStream().write(bytes)
            socket.getOutputStream().flush()
        }

        override suspend fun readSome(timeoutMillis: Int): ByteArray = withContext(Dispatchers.IO) {
            // Caller timeouts above 5000 ms are lowered to 5000, so a read never blocks longer
            // than that.
            socket.soTimeout = timeoutMillis.coerceAtMost(5_000)
            val buffer = ByteArray(65536)
            val read = socket.getInputStream().read(buffer)
            // A negative count means the camera closed the connection, which is reported as an
            // error rather than an empty array.
            if (read < 0) error("Camera closed live stream")
            buffer.copyOf(read)
        }

        override suspend fun close(): Unit = withContext(Dispatchers.IO) { socket.close() }
    }

    companion object {
        val CAMERA_HOST = A13CameraAddress.HOST
        private val API_PATHS = setOf(
            "getdeviceattr", "getproductinfo", "getsdinfo", "getbatteryinfo", "getrecduration",
            "getlockvideostatus", "getparamitems", "getparamvalue", "capability", "getfilelist",
            "setparamvalue", "snapshot", "lockvideo", "enterrecorder", "getmediainfo", "exitrecorder",
            "setsystime", "setwifi", "wifireboot", "deletefile", "sdformat", "reset",
        )
    }
}
