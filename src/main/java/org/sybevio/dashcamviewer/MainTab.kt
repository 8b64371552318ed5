/*
 * Fixed set of main tabs, each carrying its display title.
 */
package org.sybevio.dashcamviewer

enum class MainTab(val title: String) {
    Camera("Camera"),
    Recordings("Recordings"),
    Downloads("Downloads"),
    Settings("Settings"),
}
