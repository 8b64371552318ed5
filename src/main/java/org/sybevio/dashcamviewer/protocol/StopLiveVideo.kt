/*
 * Ends live video by camera command when live was entered, otherwise by stopping the source, then
 * clears the collecting flag regardless.
 */
package org.sybevio.dashcamviewer.protocol

suspend fun A13ProtocolClient.stopLiveVideo(source: LiveVideoSource) {
        runCatching { if (liveEntered) execute(prepare(CameraCommand.StopLive), ActionConfirmation(true)) else source.stop() }
            .onFailure { runCatching { source.stop() } }
        liveCollecting.set(false)
    }
