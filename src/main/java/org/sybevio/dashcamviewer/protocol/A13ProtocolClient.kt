/*
 * Talks to the dashcam's HTTP API for one camera session. It reads the camera's identity and
 * state, runs commands that can change the camera, streams live video and downloads files.
 * readSnapshot must succeed first, because it fills identityCache, and every prepare, execute and
 * download checks the session or file identity against that cache. Commands take two steps:
 * prepare stores an action under a random nonce together with the value the user saw, and execute
 * takes it out again and runs it only if the session, expiry and confirmation still match.
 * Transport IOExceptions are mapped to CameraReadException types, and a camera refusal is reported
 * as UnsupportedResponse.
 */
package org.sybevio.dashcamviewer.protocol

import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A missing key or a JSON null gives null, which becomes MalformedResponse.
 */
internal fun JsonObject.requiredString(key: String): String = optionalString(key) ?: throw CameraReadException.MalformedResponse()
internal fun JsonObject.optionalString(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
/**
 * intOrNull parses the primitive's content, so a quoted "5" reads as 5 and a non-numeric string
 * gives null.
 */
internal fun JsonObject.optionalInt(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull
internal fun JsonObject.optionalLong(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull
internal fun JsonObject.requiredInt(key: String): Int = optionalInt(key) ?: throw CameraReadException.MalformedResponse()
internal fun JsonElement.jsonObjectOrMalformed(): JsonObject = this as? JsonObject ?: throw CameraReadException.MalformedResponse()
internal fun JsonElement.jsonArrayOrMalformed(): JsonArray = this as? JsonArray ?: throw CameraReadException.MalformedResponse()

/**
 * All three fields must match, ignoring case. For example, firmware "dvr-a13-1.2" passes and
 * "DVR-A12-1.2" fails.
 */
public fun isSupportedA13(identity: CameraIdentity): Boolean =
    identity.soc.equals("eeasytech", ignoreCase = true) &&
        identity.manufacturer.equals("HUAXIN", ignoreCase = true) &&
        identity.firmware.startsWith("DVR-A13-", ignoreCase = true)

/**
 * Accepts only plain media file paths below /mnt/card/: no backslashes, control characters,
 * query/fragment/scheme parts, empty or dot segments, percent-encoded separators or dots,
 * and only known media extensions.
 */
public fun validateMediaPath(path: String) {
    // The prefix alone is 10 characters, so the length check requires at least one character after
    // "/mnt/card/".
    require(path.startsWith("/mnt/card/") && path.length > 10)
    require(!path.contains('\\'))
    require(path.none { it.code < 32 || it.code == 127 })
    require(!path.contains('?') && !path.contains('#') && !path.contains("://"))
    // Splitting after removing the leading slash rejects doubled slashes and trailing slashes as
    // empty segments. For example, "/mnt/card/a//b.mp4" yields the segments "mnt", "card", "a", ""
    // and "b.mp4".
    path.removePrefix("/").split('/').forEach { segment ->
        require(segment.isNotEmpty() && segment != "." && segment != "..")
    }
    // Case-insensitive, so "%2E" and "%2e" are both refused, since either could decode into a dot
    // or a separator.
    require(Regex("(?i)%2e|%2f|%5c").containsMatchIn(path).not())
    // A path with no dot gives an empty extension and is refused. "CLIP.MP4" is accepted after
    // lowercasing.
    require(path.substringAfterLast('.', "").lowercase() in setOf("mp4", "mov", "ts", "jpg"))
}

/**
 * Speaks the camera's HTTP API (GET /app/<name>, answers {"result":0,"info":...}) for one camera
 * session. Every command is prepared against the session it was shown in and executed once.
 */
class A13ProtocolClient(
    internal val transport: CameraTransport,
    private val session: () -> CameraSessionState?,
    private val liveSource: LiveVideoSource,
    private val onSessionInvalidated: () -> Unit,
    private val clock: Clock = SystemClock,
) : A13Client {
    /**
     * Written only by readSnapshot after the identity check passes, and compared by checkedSession
     * and download.
     */
    @Volatile internal var identityCache: CameraIdentity? = null
    /** Paths handed out by listFiles, with the folder and page start they came from. */
    internal val issuedPaths = HashMap<String, Pair<MediaFolder, Int>>()
    /**
     * Set when StartLive is not rejected and cleared by StopLive.
     */
    @Volatile internal var liveEntered = false
    /**
     * Lets only one liveVideo collection run at a time.
     */
    internal val liveCollecting = AtomicBoolean(false)
    /**
     * Actions awaiting execute, keyed by nonce. An entry leaves the map only when execute takes
     * it.
     */
    private val prepared = ConcurrentHashMap<String, PreparedAction>()

    /**
     * Every call goes to "/app/<name>" with the pairs as query parameters.
     */
    internal suspend fun request(name: String, vararg query: Pair<String, String>): HttpReply =
        mapFailures { transport.get("/app/$name", query.toList()) }

    /** The "info" element of a successful answer; a non-zero result means the camera refused. */
    internal fun checkedInfo(reply: HttpReply): JsonElement {
        // The status is checked before parsing, so a non-200 body is never read as JSON.
        if (reply.status != 200) throw CameraReadException.HttpFailure(reply.status)
        val root = try {
            // Json parse errors are SerializationExceptions, which extend
            // IllegalArgumentException, so they become MalformedResponse.
            Json.parseToJsonElement(String(reply.body, Charsets.UTF_8))
        } catch (malformed: IllegalArgumentException) {
            throw CameraReadException.MalformedResponse(malformed)
        }.jsonObjectOrMalformed()
        // UnsupportedResponse is the signal that optional() turns into null and send() turns into
        // Rejected.
        if (root.requiredInt("result") != 0) throw CameraReadException.UnsupportedResponse
        return root["info"] ?: throw CameraReadException.MalformedResponse()
    }

    override suspend fun readSnapshot(): CameraSnapshot {
        // These two reads are not wrapped in optional, so any failure here aborts the whole
        // snapshot.
        val attributes = checkedInfo(request("getdeviceattr")).jsonObjectOrMalformed()
        val product = checkedInfo(request("getproductinfo")).jsonObjectOrMalformed()
        val identity = CameraIdentity(
            attributes.requiredString("uuid"),
            product.requiredString("manufacturer"),
            product.requiredString("soc"),
            attributes.requiredString("firmware"),
            attributes.requiredString("hardware"),
        )
        // The check runs before caching, so an unsupported camera never sets identityCache.
        if (!isSupportedA13(identity)) throw CameraReadException.WrongCamera
        identityCache = identity
        // A refused read gives an empty map, but a malformed answer still throws, because optional
        // only catches refusals.
        val values = optional {
            checkedInfo(request("getparamvalue", "param" to "all")).jsonArrayOrMalformed()
                .map { it.jsonObjectOrMalformed() }.associate { it.requiredString("name") to it.requiredInt("value") }
        }.orEmpty()
        val settings = optional {
            checkedInfo(request("getparamitems")).jsonArrayOrMalformed().map { raw ->
                val item = raw.jsonObjectOrMalformed()
                val key = item.requiredString("name")
                // The current value stays null when "getparamvalue" did not report this key.
                SettingDescriptor(
                    key,
                    (item["items"] ?: throw CameraReadException.MalformedResponse()).jsonArrayOrMalformed().map { it.jsonPrimitive.content },
                    (item["index"] ?: throw CameraReadException.MalformedResponse()).jsonArrayOrMalformed().map { it.jsonPrimitive.intOrNull ?: throw CameraReadException.MalformedResponse() },
                    values[key],
                )
            }
        }.orEmpty()
        // recording is null when "rec" is absent. A capacity of 85 becomes "85%".
        return CameraSnapshot(
            identity = identity,
            rawCapability = optional { checkedInfo(request("capability")).jsonObjectOrMalformed().optionalString("value") },
            advertisedSettings = settings,
            currentSettingValues = values,
            recording = values["rec"]?.let { it == 1 },
            sdStatus = sdInfo().orEmpty(),
            batteryValue = optional { checkedInfo(request("getbatteryinfo")).jsonObjectOrMalformed().optionalInt("capacity")?.let { "$it%" } },
            currentLockStatus = lockStatus(),
        )
    }

    /**
     * Fails before any request when there is no session or the session's camera differs from the
     * cached identity.
     */
    override suspend fun prepare(command: CameraCommand): PreparedAction {
        val state = checkedSession()
        val kind = when (command) {
            CameraCommand.StartRecording, CameraCommand.StartLive, CameraCommand.StopLive, CameraCommand.Snapshot -> ConfirmationKind.TAP
            CameraCommand.StopRecording -> ConfirmationKind.STOP_RECORDING
            CameraCommand.LockCurrentRecording -> ConfirmationKind.LOCK_CURRENT
            is CameraCommand.SwitchCamera -> ConfirmationKind.SWITCH_CAMERA
            is CameraCommand.SetParking -> ConfirmationKind.PARKING
            is CameraCommand.DeleteOneFile -> ConfirmationKind.EXPERIMENTAL_TYPED_FILENAME
            is CameraCommand.FormatCard -> ConfirmationKind.ERASE_ALL
            is CameraCommand.FactoryReset -> ConfirmationKind.RESET_CAMERA
            is CameraCommand.SetSetting, is CameraCommand.SetClock, is CameraCommand.SetWifiName,
            is CameraCommand.SetWifiPassword, CameraCommand.RestartWifi -> ConfirmationKind.EXPERIMENTAL
        }
        // The value shown to the user before confirming. Commands not listed get null, and a
        // failed read also gives null.
        val current = when (command) {
            CameraCommand.StartRecording, CameraCommand.StopRecording ->
                readParam("rec")?.let { if (it == 1) "Recording" else "Not recording" }
            CameraCommand.LockCurrentRecording -> lockStatus()?.let { if (it) "Locked" else "Not locked" }
            is CameraCommand.SwitchCamera -> readParam("switchcam")?.let { "Camera $it" }
            is CameraCommand.SetParking -> readParam("park")?.let { if (it == 1) "On" else "Off" }
            is CameraCommand.DeleteOneFile -> command.media.exactCameraPath.substringAfterLast('/')
            is CameraCommand.FormatCard -> sdInfo()?.entries?.joinToString { "${it.key} ${it.value}" }
            is CameraCommand.SetSetting -> settingLabel(command.key)
            is CameraCommand.SetWifiName, CameraCommand.RestartWifi -> wifiName()
            else -> null
        }
        // The action expires 120 seconds after preparation and is registered under a fresh random
        // nonce.
        return PreparedAction(
            state.identity.uuid, state.generation, command, current, kind,
            clock.nowMillis() + ACTION_LIFETIME_MILLIS, UUID.randomUUID().toString(),
        ).also { prepared[it.nonce] = it }
    }

    override suspend fun execute(action: PreparedAction, confirmation: ActionConfirmation): CommandOutcome {
        // Each prepared action runs at most once, even when it is refused.
        if (prepared.remove(action.nonce) !== action) throw CameraCommandRejected
        val state = checkedSession()
        // A new connection generation or a different camera voids actions prepared earlier, even
        // when they have not expired.
        if (clock.nowMillis() > action.expiresAtEpochMillis || action.cameraUuid != state.identity.uuid ||
            action.connectionGeneration != state.generation || !confirmed(action, confirmation) || forbidden(action.command, state)
        ) throw CameraCommandRejected
        return when (val command = action.command) {
            CameraCommand.StartRecording -> setParam("rec", 1)
            CameraCommand.StopRecording -> setParam("rec", 0)
            // Live is marked entered even when the outcome is AcceptedUnverified.
            CameraCommand.StartLive -> send("enterrecorder").also { if (it != CommandOutcome.Rejected) liveEntered = true }
            // The local stream is stopped before the camera is told to leave recorder mode.
            CameraCommand.StopLive -> {
                liveSource.stop()
                liveEntered = false
                send("exitrecorder")
            }
            CameraCommand.Snapshot -> send("snapshot")
            // If the lock status cannot be read, it falls through to sending lockvideo.
            CameraCommand.LockCurrentRecording ->
                if (lockStatus() == true) CommandOutcome.AlreadyDesired else send("lockvideo") { lockStatus() }
            is CameraCommand.SwitchCamera -> setParam("switchcam", command.value)
            is CameraCommand.SetParking -> setParam("park", if (command.open) 1 else 0)
            is CameraCommand.SetSetting -> setParam(command.key, command.value)
            is CameraCommand.DeleteOneFile -> send("deletefile", "file" to command.media.exactCameraPath).also {
                // Removing the path makes download refuse it afterwards, unless the camera
                // rejected the delete.
                if (it != CommandOutcome.Rejected) synchronized(issuedPaths) { issuedPaths.remove(command.media.exactCameraPath) }
            }
            is CameraCommand.FormatCard -> send("sdformat")
            is CameraCommand.SetClock -> send("setsystime", "date" to command.date, "zone" to command.zoneId)
            is CameraCommand.SetWifiName ->
                if (wifiName() == command.ssid) CommandOutcome.AlreadyDesired
                else endingSession(send("setwifi", "wifissid" to command.ssid) { wifiName() == command.ssid })
            is CameraCommand.SetWifiPassword -> endingSession(send("setwifi", "wifipwd" to command.password))
            // Wi-Fi changes and reset go through endingSession, which invalidates the session
            // unless the camera refused.
            CameraCommand.RestartWifi -> endingSession(send("wifireboot"))
            is CameraCommand.FactoryReset -> endingSession(send("reset"))
        }
    }

    /**
     * Only the argument order changes before calling listFilesPage.
     */
    override suspend fun listFiles(folder: MediaFolder, start: Int, limit: Int): MediaPage = listFilesPage(start, limit, folder)

    override fun liveVideo(): Flow<VideoEvent> = channelFlow {
        // A second concurrent collector gets a single Failure event and ends without touching the
        // camera.
        if (!liveCollecting.compareAndSet(false, true)) {
            forwardVideoEvent(VideoEvent.Failure("Live view is already running"))
            return@channelFlow
        }
        try {
            // Goes through the same prepare and execute path as a user command, with a plain
            // acknowledgement, since StartLive needs only a TAP.
            val outcome = execute(prepare(CameraCommand.StartLive), ActionConfirmation(true))
            if (outcome == CommandOutcome.Rejected) forwardVideoEvent(VideoEvent.Failure("Camera refused live view"))
            else liveSource.collect { forwardVideoEvent(it) }
        } finally {
            // NonCancellable lets the stop run even when the collector was cancelled.
            withContext(NonCancellable) { stopLiveVideo(liveSource) }
        }
    }

    override fun download(file: RemoteMedia, sink: TransferSink): Flow<TransferEvent> = channelFlow {
        // Throws IllegalArgumentException before any network traffic when the path is refused.
        validateMediaPath(file.exactCameraPath)
        // The file must come from the cached camera and from a path still listed in issuedPaths.
        if (file.cameraIdentity != identityCache || synchronized(issuedPaths) { file.exactCameraPath !in issuedPaths }) {
            throw CameraCommandRejected
        }
        // Byte counters that streamDownload fills; they are reported in the final event.
        val transferred = Ref.LongRef()
        val expected = Ref.ObjectRef<Long?>()
        try {
            mapFailures { streamDownload(this@A13ProtocolClient, file, sink, transferred, expected) }
            // The sink is committed only after the stream has finished without failure.
            sink.commit()
            send(TransferEvent(transferred.element, expected.element, complete = true))
        } catch (failure: Throwable) {
            // Any failure, including cancellation, rolls the sink back before being rethrown.
            withContext(NonCancellable) { rollbackSink(sink) }
            throw failure
        }
    }

    private fun checkedSession(): CameraSessionState {
        val state = session() ?: throw CameraReadException.DisconnectedNetwork
        if (state.identity != identityCache) throw CameraReadException.WrongCamera
        return state
    }

    /**
     * Without acknowledgement nothing passes.
     */
    private fun confirmed(action: PreparedAction, confirmation: ActionConfirmation): Boolean {
        if (!confirmation.acknowledged) return false
        val command = action.command
        return when (action.requiredConfirmation) {
            ConfirmationKind.TAP -> true
            // The phrase must be "ERASE ALL" both in the command and in the confirmation.
            ConfirmationKind.ERASE_ALL ->
                command is CameraCommand.FormatCard && command.typedPhrase == FORMAT_PHRASE && confirmation.phrase == FORMAT_PHRASE
            ConfirmationKind.RESET_CAMERA ->
                command is CameraCommand.FactoryReset && command.typedPhrase == RESET_PHRASE && confirmation.phrase == RESET_PHRASE
            // The typed filename must equal the name shown at prepare, which is the last segment
            // of the camera path.
            ConfirmationKind.EXPERIMENTAL_TYPED_FILENAME -> command is CameraCommand.DeleteOneFile &&
                command.typedFilename == action.relevantCurrentValue && confirmation.phrase == action.relevantCurrentValue
            else -> confirmation.exactDisplayedValue == action.relevantCurrentValue &&
                (command !is CameraCommand.SetWifiPassword || command.password == command.confirmation)
        }
    }

    /** Commands that would break a recording, live view, playback or transfer in progress are refused. */
    private fun forbidden(command: CameraCommand, state: CameraSessionState): Boolean {
        // These flags come from the session state, not from this client's own fields.
        val busy = state.liveActive || state.remotePlaybackActive || state.downloadActive
        return when (command) {
            is CameraCommand.FormatCard, is CameraCommand.FactoryReset -> state.recording || busy
            is CameraCommand.DeleteOneFile, is CameraCommand.SetWifiName, is CameraCommand.SetWifiPassword,
            CameraCommand.RestartWifi -> busy
            // Locking makes sense only while recording.
            CameraCommand.LockCurrentRecording -> !state.recording
            // Live view is not blocked by recording or by live already being active.
            CameraCommand.StartLive -> state.remotePlaybackActive || state.downloadActive
            else -> false
        }
    }

    /**
     * The value is read first. If "park" already reads 1, asking for 1 returns AlreadyDesired
     * without sending anything.
     */
    private suspend fun setParam(key: String, value: Int): CommandOutcome =
        if (readParam(key) == value) CommandOutcome.AlreadyDesired
        else send("setparamvalue", "param" to key, "value" to value.toString()) { readParam(key) == value }

    /** Confirmed or Unconfirmed from the read-back; AcceptedUnverified when nothing can be read back. */
    private suspend fun send(
        name: String,
        vararg query: Pair<String, String>,
        readBack: (suspend () -> Boolean?)? = null,
    ): CommandOutcome {
        // Only a camera refusal becomes Rejected. HTTP, malformed, timeout and network errors
        // propagate.
        try {
            checkedInfo(request(name, *query))
        } catch (_: CameraReadException.UnsupportedResponse) {
            return CommandOutcome.Rejected
        }
        // A failed read-back counts as unknown rather than as failure.
        val changed = try { readBack?.invoke() } catch (_: CameraReadException) { null }
        return when (changed) {
            true -> CommandOutcome.Confirmed
            false -> CommandOutcome.Unconfirmed
            null -> CommandOutcome.AcceptedUnverified
        }
    }

    /**
     * Called after commands that end the current Wi-Fi connection or reset the camera.
     */
    private fun endingSession(outcome: CommandOutcome): CommandOutcome {
        if (outcome != CommandOutcome.Rejected) onSessionInvalidated()
        return outcome
    }

    private suspend fun readParam(key: String): Int? =
        optional { checkedInfo(request("getparamvalue", "param" to key)).jsonObjectOrMalformed().optionalInt("value") }

    private suspend fun lockStatus(): Boolean? =
        optional { checkedInfo(request("getlockvideostatus")).jsonObjectOrMalformed().optionalInt("status")?.let { it == 1 } }

    private suspend fun sdInfo(): Map<String, String>? =
        optional { checkedInfo(request("getsdinfo")).jsonObjectOrMalformed().mapValues { it.value.jsonPrimitive.content } }

    /**
     * Not wrapped in optional, so a refusal throws UnsupportedResponse, both in prepare and in the
     * pre-check for SetWifiName.
     */
    private suspend fun wifiName(): String? = checkedInfo(request("getdeviceattr")).jsonObjectOrMalformed().optionalString("ssid")

    /**
     * Finds the value's position in the "index" list and takes the label at that position. For
     * example, with value 2, index [0,2,5] and items ["Low","Mid","High"], the result is "Mid".
     * When no label is found, it falls back to the number, here "2".
     */
    private suspend fun settingLabel(key: String): String? {
        val value = readParam(key) ?: return null
        val item = optional { checkedInfo(request("getparamitems")).jsonArrayOrMalformed() }
            ?.map { it.jsonObjectOrMalformed() }?.firstOrNull { it.optionalString("name") == key }
        val index = item?.get("index")?.jsonArrayOrMalformed()?.indexOfFirst { it.jsonPrimitive.intOrNull == value } ?: -1
        return item?.get("items")?.jsonArrayOrMalformed()?.getOrNull(index)?.jsonPrimitive?.content ?: value.toString()
    }

    /** A read the camera refuses counts as a feature it lacks. */
    private inline fun <T> optional(block: () -> T?): T? =
        try { block() } catch (_: CameraReadException.UnsupportedResponse) { null }

    /**
     * InterruptedIOException is caught first because it is itself an IOException.
     */
    private suspend fun <T> mapFailures(block: suspend () -> T): T = try {
        ioBlock(block)
    } catch (timeout: InterruptedIOException) {
        throw CameraReadException.Timeout
    } catch (lost: IOException) {
        throw CameraReadException.DisconnectedNetwork
    }

    /**
     * The exact phrases checked by confirmed for formatting and reset.
     */
    companion object {
        const val FORMAT_PHRASE = "ERASE ALL"
        const val RESET_PHRASE = "RESET CAMERA"
        private const val ACTION_LIFETIME_MILLIS = 120_000L
    }
}
