/*
 * Camera protocol contract: reads state, runs commands, pages through media folder listings, and
 * streams live video and file downloads as flows of events.
 */
package org.sybevio.dashcamviewer.protocol

import kotlinx.coroutines.flow.Flow

interface A13Client {
    suspend fun readSnapshot(): CameraSnapshot
    /**
     * Its PreparedAction is what execute takes, so each command is prepared before it runs.
     */
    @Throws(CameraReadException.WrongCamera::class, CameraReadException.DisconnectedNetwork::class)
    suspend fun prepare(command: CameraCommand): PreparedAction
    suspend fun execute(action: PreparedAction, confirmation: ActionConfirmation): CommandOutcome
    suspend fun listFiles(folder: MediaFolder, start: Int, limit: Int = 50): MediaPage
    fun liveVideo(): Flow<VideoEvent>
    fun download(file: RemoteMedia, sink: TransferSink): Flow<TransferEvent>
}
