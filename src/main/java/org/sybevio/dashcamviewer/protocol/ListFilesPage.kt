/*
 * Fetches one page of a camera folder's file listing, validates each returned path and wraps it as
 * remote media tagged with the camera identity.
 */
package org.sybevio.dashcamviewer.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

suspend fun A13ProtocolClient.listFilesPage(start: Int, limit: Int, folder: MediaFolder): MediaPage {
        require(start >= 0 && limit in 1..50) { "Page range must be nonnegative and at most 50." }
        val identity = identityCache ?: readSnapshot().identity
        // The end index is inclusive, so start 10 with limit 5 asks for entries 10 through 14.
        val response = request(
            "getfilelist",
            "folder" to folder.name.lowercase(),
            "start" to start.toString(),
            "end" to (start + limit - 1).toString(),
        )
        val root = checkedInfo(response)
        // A reply that is a single object is treated as a one-element array.
        val pages = when (root) {
            is JsonArray -> root
            is JsonObject -> JsonArray(listOf(root))
            else -> throw CameraReadException.MalformedResponse()
        }
        val files = pages.flatMap { it.jsonObject["files"]?.jsonArray ?: JsonArray(emptyList()) }
        val items = files.map { raw ->
            val entry = raw.jsonObject
            val rawPath = entry.optionalString("name") ?: entry.optionalString("file") ?: throw CameraReadException.MalformedResponse()
            validateMediaPath(rawPath)
            // Every raw field is kept as text, with surrounding quotes trimmed.
            RemoteMedia(identity, rawPath, folder, entry.mapValues { it.value.toString().trim('"') }, entry.optionalLong("size"))
        }
        // Records each path's folder and page start while holding the shared map's lock.
        synchronized(issuedPaths) { items.forEach { issuedPaths[it.exactCameraPath] = folder to start } }
        return MediaPage(items, start, limit)
    }
