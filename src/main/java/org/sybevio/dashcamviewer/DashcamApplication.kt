/*
 * Creates the single AppContainer when the process starts. Other code can read container, but only
 * onCreate sets it.
 */
package org.sybevio.dashcamviewer

import android.app.Application

import org.sybevio.dashcamviewer.android.CameraNetworkController
import org.sybevio.dashcamviewer.android.PrivatePreferences

class DashcamApplication : Application() {
  lateinit var container: AppContainer
    private set
  override fun onCreate() {
    super.onCreate()
    container = AppContainer(this, CameraNetworkController(this), PrivatePreferences(this))
  }
}
