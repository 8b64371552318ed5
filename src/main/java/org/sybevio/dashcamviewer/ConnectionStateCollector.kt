/*
 * Copies each connection update into the view model's state. On Lost or Disconnected, it also
 * clears the container's camera session and drops the snapshot and media list.
 */
package org.sybevio.dashcamviewer

import kotlinx.coroutines.flow.FlowCollector

import org.sybevio.dashcamviewer.android.CameraConnectionState
import org.sybevio.dashcamviewer.android.ConnectionStage

internal class ConnectionStateCollector(
  private val viewModel: DashcamViewModel,
) : FlowCollector<CameraConnectionState> {
  override suspend fun emit(value: CameraConnectionState) {
    viewModel._state.value = viewModel._state.value.copy(connection = value)
    if (value.stage == ConnectionStage.Lost || value.stage == ConnectionStage.Disconnected) {
      viewModel.container.clearCameraSession()
      // Re-reads the state after clearing the session, so the connection value stored just above
      // is kept.
      viewModel._state.value = viewModel._state.value.copy(
        snapshot = null,
        media = emptyList(),
      )
    }
  }
}
