package org.sybevio.dashcamviewer.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A missing key or JSON null counts as malformed.
 */
internal fun JsonObject.requiredString(key: String): String = optionalString(key) ?: throw CameraReadException.MalformedResponse()
internal fun JsonObject.optionalString(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
internal fun JsonObject.optionalInt(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull
internal fun JsonObject.optionalLong(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull
internal fun JsonObject.requiredInt(key: String): Int = optionalInt(key) ?: throw CameraReadException.MalformedResponse()
internal fun JsonElement.jsonObjectOrMalformed(): JsonObject = this as? JsonObject ?: throw CameraReadException.MalformedResponse()
internal fun JsonElement.jsonArrayOrMalformed(): JsonArray = this as? JsonArray ?: throw CameraReadException.MalformedResponse()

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
    // The prefix is ten characters, so this demands a name after it.
    require(path.startsWith("/mnt/card/") && path.length > 10)
    require(!path.contains('\\'))
    require(path.none { it.code < 32 || it.code == 127 })
    require(!path.contains('?') && !path.contains('#') && !path.contains("://"))
    // A trailing or doubled slash yields an empty segment and fails.
    path.removePrefix("/").split('/').forEach { segment ->
        require(segment.isNotEmpty() && segment != "." && segment != "..")
    }
    // Encoded dots and separators would pass the raw segment check above, so both letter cases are
    // refused.
    require(Regex("(?i)%2e|%2f|%5c").containsMatchIn(path).not())
    // A path without a dot yields an empty extension; uppercase extensions pass.
    require(path.substringAfterLast('.', "").lowercase() in setOf("mp4", "mov", "ts", "jpg"))
}
