/*
 * Routes video events: frames go to the container's decoder and, when one is set, to sampleOutput;
 * failures become the shown message; other events are ignored.
 */
package org.sybevio.dashcamviewer

import kotlinx.coroutines.flow.FlowCollector

import org.sybevio.dashcamviewer.protocol.VideoEvent

internal class VideoEventCollector(
  private val viewModel: DashcamViewModel,
) : FlowCollector<VideoEvent> {
  override suspend fun emit(value: VideoEvent) {
    when (value) {
      is VideoEvent.Frame -> {
        viewModel.container.decoder().feed(value)
        // Locks on the view model, so the write and flush run together with other code
        // synchronized on it.
        synchronized(viewModel) {
          viewModel.sampleOutput?.write(value.bytes)
          viewModel.sampleOutput?.flush()
        }
      }
      is VideoEvent.Failure -> viewModel._state.value = viewModel._state.value.copy(message = value.reason)
      else -> Unit
    }
  }
}
