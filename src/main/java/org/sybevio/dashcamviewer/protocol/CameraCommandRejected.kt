/*
 * One shared exception object with no message marks a rejected camera command.
 */
package org.sybevio.dashcamviewer.protocol

internal data object CameraCommandRejected : Exception()
