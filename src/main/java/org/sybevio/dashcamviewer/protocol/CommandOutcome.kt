/*
 * Five possible results of a camera command, from confirmed to unconfirmed.
 */
package org.sybevio.dashcamviewer.protocol

enum class CommandOutcome { Confirmed, AcceptedUnverified, AlreadyDesired, Rejected, Unconfirmed }
