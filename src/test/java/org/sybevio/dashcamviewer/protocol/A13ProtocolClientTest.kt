package org.sybevio.dashcamviewer.protocol

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the camera jobs rest on, against a transport that answers as the test sets it. */
@RunWith(RobolectricTestRunner::class)
class A13ProtocolClientTest {
    private val identity = CameraIdentity("cam-1", "HUAXIN", "eeasytech", "DVR-A13-1.0", "HX")
    private val params = mutableMapOf("rec" to 0, "park" to 0, "switchcam" to 0)
    private val sent = mutableListOf<String>()
    private var now = 1_000L
    private var session: CameraSessionState? = CameraSessionState(identity, 3, false, false, false, false)
    private var invalidated = 0
    private var reply: (String, Map<String, String>) -> HttpReply = { name, query -> answer(name, query) }

    private fun ok(info: String) = HttpReply(200, emptyMap(), """{"result":0,"info":$info}""".toByteArray())

    private fun answer(name: String, query: Map<String, String>): HttpReply = when (name) {
        "getdeviceattr" -> ok("""{"uuid":"cam-1","firmware":"DVR-A13-1.0","hardware":"HX","ssid":"cam"}""")
        "getproductinfo" -> ok("""{"manufacturer":"HUAXIN","soc":"eeasytech"}""")
        "getparamitems" -> ok("[]")
        "getparamvalue" -> if (query["param"] == "all") ok(params.entries.joinToString(",", "[", "]") { """{"name":"${it.key}","value":${it.value}}""" })
            else ok("""{"name":"${query["param"]}","value":${params[query["param"]]}}""")
        "setparamvalue" -> ok("{}").also { params[query.getValue("param")] = query.getValue("value").toInt() }
        else -> ok("{}")
    }

    private val transport = object : CameraTransport {
        override suspend fun get(path: String, query: List<Pair<String, String>>): HttpReply {
            sent += path.removePrefix("/app/")
            return reply(path.removePrefix("/app/"), query.toMap())
        }
        override suspend fun stream(path: String, sink: TransferSink, onBytes: (Long, Long?) -> Unit) {
            sink.write(byteArrayOf(1, 2, 3))
            onBytes(3, 3)
            error("connection reset")
        }
        override fun openSocket(): CameraSocket = error("no socket")
    }
    private val client = A13ProtocolClient(
        transport, { session },
        object : LiveVideoSource {
            override suspend fun collect(emit: suspend (VideoEvent) -> Unit) = Unit
            override suspend fun stop() = Unit
        },
        { invalidated++ },
        object : Clock { override fun nowMillis() = now },
    )

    private fun identified() = runBlocking { client.readSnapshot() }

    @Test
    fun answersMapToTheReadFailures() = runBlocking<Unit> {
        reply = { _, _ -> HttpReply(503, emptyMap(), ByteArray(0)) }
        assertEquals(503, (runCatching { client.readSnapshot() }.exceptionOrNull() as CameraReadException.HttpFailure).status)
        reply = { _, _ -> HttpReply(200, emptyMap(), "not json".toByteArray()) }
        assertTrue(runCatching { client.readSnapshot() }.exceptionOrNull() is CameraReadException.MalformedResponse)
        reply = { _, _ -> HttpReply(200, emptyMap(), """{"result":-1,"info":"no"}""".toByteArray()) }
        assertEquals(CameraReadException.UnsupportedResponse, runCatching { client.readSnapshot() }.exceptionOrNull())
        reply = { _, _ -> throw java.net.SocketTimeoutException() }
        assertEquals(CameraReadException.Timeout, runCatching { client.readSnapshot() }.exceptionOrNull())
        reply = { _, _ -> throw java.net.ConnectException() }
        assertEquals(CameraReadException.DisconnectedNetwork, runCatching { client.readSnapshot() }.exceptionOrNull())
    }

    @Test
    fun anotherDeviceIsTheWrongCamera() = runBlocking<Unit> {
        reply = { name, query ->
            if (name == "getproductinfo") ok("""{"manufacturer":"GENERIC","soc":"other"}""") else answer(name, query)
        }
        assertEquals(CameraReadException.WrongCamera, runCatching { client.readSnapshot() }.exceptionOrNull())
        assertEquals(CameraReadException.WrongCamera, runCatching { client.prepare(CameraCommand.StartRecording) }.exceptionOrNull())
        reply = { name, query -> answer(name, query) }
        identified()
        session = null
        assertEquals(CameraReadException.DisconnectedNetwork, runCatching { client.prepare(CameraCommand.StartRecording) }.exceptionOrNull())
    }

    @Test
    fun outcomesFollowTheReadBack() = runBlocking<Unit> {
        identified()
        assertEquals(CommandOutcome.Confirmed, client.execute(client.prepare(CameraCommand.StartRecording), ActionConfirmation(true)))
        assertEquals(CommandOutcome.AlreadyDesired, client.execute(client.prepare(CameraCommand.StartRecording), ActionConfirmation(true)))
        reply = { name, query -> if (name == "setparamvalue") ok("{}") else answer(name, query) }
        val parking = client.prepare(CameraCommand.SetParking(true))
        assertEquals(CommandOutcome.Unconfirmed, client.execute(parking, ActionConfirmation(true, exactDisplayedValue = "Off")))
        reply = { name, query -> if (name == "snapshot") HttpReply(200, emptyMap(), """{"result":-3}""".toByteArray()) else answer(name, query) }
        assertEquals(CommandOutcome.Rejected, client.execute(client.prepare(CameraCommand.Snapshot), ActionConfirmation(true)))
        reply = { name, query -> answer(name, query) }
        assertEquals(CommandOutcome.AcceptedUnverified, client.execute(client.prepare(CameraCommand.RestartWifi), ActionConfirmation(true, exactDisplayedValue = "cam")))
        assertEquals(1, invalidated)
    }

    @Test
    fun executeRefusesWhatItDidNotPrepareOrWhatNoLongerHolds() = runBlocking<Unit> {
        identified()
        val start = client.prepare(CameraCommand.StartRecording)
        client.execute(start, ActionConfirmation(true))
        assertThrows(CameraCommandRejected::class.java) { runBlocking { client.execute(start, ActionConfirmation(true)) } }
        val expiring = client.prepare(CameraCommand.Snapshot)
        now += 10 * 60_000
        assertThrows(CameraCommandRejected::class.java) { runBlocking { client.execute(expiring, ActionConfirmation(true)) } }
        val stale = client.prepare(CameraCommand.Snapshot)
        session = session!!.copy(generation = 4)
        assertThrows(CameraCommandRejected::class.java) { runBlocking { client.execute(stale, ActionConfirmation(true)) } }
        val unacknowledged = client.prepare(CameraCommand.Snapshot)
        assertThrows(CameraCommandRejected::class.java) { runBlocking { client.execute(unacknowledged, ActionConfirmation(false)) } }
    }

    @Test
    fun eachKindChecksItsConfirmation() = runBlocking<Unit> {
        identified()
        fun rejected(command: CameraCommand, confirmation: ActionConfirmation) = runBlocking {
            runCatching { client.execute(client.prepare(command), confirmation) }.exceptionOrNull() == CameraCommandRejected
        }
        assertEquals(ConfirmationKind.ERASE_ALL, client.prepare(CameraCommand.FormatCard("x")).requiredConfirmation)
        assertTrue(rejected(CameraCommand.FormatCard("erase all"), ActionConfirmation(true, "erase all")))
        assertTrue(rejected(CameraCommand.FactoryReset("RESET CAMERA"), ActionConfirmation(true, "RESET")))
        assertTrue(rejected(CameraCommand.SetWifiPassword("secret-one", "secret-two"), ActionConfirmation(true)))
        assertTrue(rejected(CameraCommand.SetParking(true), ActionConfirmation(true, exactDisplayedValue = "On")))
        assertFalse(rejected(CameraCommand.FormatCard("ERASE ALL"), ActionConfirmation(true, "ERASE ALL")))
        session = session!!.copy(recording = true)
        assertTrue(rejected(CameraCommand.FormatCard("ERASE ALL"), ActionConfirmation(true, "ERASE ALL")))
        session = session!!.copy(recording = false, downloadActive = true)
        assertTrue(rejected(CameraCommand.StartLive, ActionConfirmation(true)))
        assertTrue(rejected(CameraCommand.RestartWifi, ActionConfirmation(true, exactDisplayedValue = "cam")))
    }

    @Test
    fun downloadsOnlyIssuedPathsAndRollsBackOnFailure() = runBlocking<Unit> {
        identified()
        val media = RemoteMedia(identity, "/mnt/card/LOOP/a.ts", MediaFolder.LOOP, emptyMap(), 1)
        val sink = object : TransferSink {
            var rolledBack = false
            override suspend fun write(bytes: ByteArray, offset: Int, length: Int) = Unit
            override suspend fun commit() = Unit
            override suspend fun rollback() { rolledBack = true }
        }
        assertEquals(CameraCommandRejected, runCatching { client.download(media, sink).toList() }.exceptionOrNull())
        client.issuedPaths[media.exactCameraPath] = MediaFolder.LOOP to 0
        assertEquals("connection reset", runCatching { client.download(media, sink).toList() }.exceptionOrNull()?.message)
        assertTrue(sink.rolledBack)
    }
}
