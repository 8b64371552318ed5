/*
 * Turns each default-network report into one readable line and stores it as defaultNetwork in the
 * view model's state.
 */
package org.sybevio.dashcamviewer

import kotlinx.coroutines.flow.FlowCollector

import org.sybevio.dashcamviewer.android.DefaultNetworkState

internal class NetworkStateCollector(
  private val viewModel: DashcamViewModel,
) : FlowCollector<DefaultNetworkState> {
  override suspend fun emit(value: DefaultNetworkState) {
    viewModel._state.value = viewModel._state.value.copy(
      defaultNetwork = buildString {
        append(value.transport)
        append("; internet=")
        // For example, a report with internet false and validated false ends in "; internet=not
        // advertised; validated=false".
        append(if (value.internet) "available" else "not advertised")
        append("; validated=")
        append(value.validated)
      },
    )
  }
}
