/*
 * One page of remote media items, together with its start and limit values.
 */
package org.sybevio.dashcamviewer.protocol

data class MediaPage(val items: List<RemoteMedia>, val start: Int, val limit: Int)
