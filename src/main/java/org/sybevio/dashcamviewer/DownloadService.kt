/*
 * Runs one clip download at a time as a dataSync foreground service and mirrors its progress in an
 * ongoing notification. A start command resolves the requested path through the container, then
 * launches two coroutines: an observer that turns downloadState updates into notification
 * refreshes, and the transfer, whose completion cancels the observer, releases the network if idle
 * and stops the service. Cancel intents and the platform time limit both go through the
 * container's cancel and reservation calls before cancelling the transfer job.
 */
package org.sybevio.dashcamviewer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.sybevio.dashcamviewer.protocol.RemoteMedia

/**
 * Foreground service that runs a download, shows its progress and offers a
 * Cancel action that calls container.cancelDownload().
 */
class DownloadService : Service() {
    private val container get() = (application as DashcamApplication).container
    /**
     * SupervisorJob keeps a failing child, such as the observer, from cancelling its sibling
     * coroutines; all work runs on the IO dispatcher.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var observer: Job? = null
    private var transfer: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        if (intent?.action == ACTION_CANCEL) {
            // Read before cancelling: when a transfer was running, its own completion block
            // releases the network, so the release below is needed only when there was none.
            val hadTransfer = transfer?.isActive == true
            // The notification's Cancel action cancels the download outright.
            container.cancelDownload()
            container.abandonDownloadReservation()
            transfer?.cancel(CancellationException("User cancelled"))
            if (!hadTransfer) serviceScope.launch { container.releaseOwnedNetworkIfIdle() }
            return START_NOT_STICKY
        }
        // Called before any early return so that every start command promotes the service to the
        // foreground, as Android requires soon after a foreground start.
        startForegroundCompat(buildNotification("Preparing download", 0, null))
        // A repeat start while a transfer is active keeps the running transfer and adds no second
        // one.
        if (transfer?.isActive == true) return START_NOT_STICKY
        // Take the clip the user selected for download.
        val media = intent?.getStringExtra(EXTRA_MEDIA_PATH)?.let(container::takeSelectedDownload)
        if (media == null) {
            // A stale or duplicate start command must never start a new transfer.
            container.abandonDownloadReservation()
            serviceScope.launch {
                container.releaseOwnedNetworkIfIdle()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }
        // Drops any earlier observer so only one collector updates the notification.
        observer?.cancel()
        observer = serviceScope.launch {
            container.downloadState.collect { state ->
                if (state.active) updateNotification(state.name ?: "Downloading", state.bytes, state.expected)
            }
        }
        transfer = serviceScope.launch {
            // runCatching catches whatever startDownload throws, so the cleanup below runs whether
            // the download finishes or fails.
            runCatching {
                container.startDownload(media)
            }
            observer?.cancel()
            observer = null
            // Releases the network only if nothing else still needs it.
            container.releaseOwnedNetworkIfIdle()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun ensureChannel() {
        // Creating a channel whose ID already exists does not add a second one, so calling this on
        // every start command is harmless.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Dashcam downloads", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun buildNotification(title: String, bytes: Long, expected: Long?): Notification {
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent on every rebuild;
        // FLAG_IMMUTABLE is required on recent Android versions.
        val cancelIntent = PendingIntent.getService(
            this, 42,
            Intent(this, DownloadService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Example: 512 of 2048 bytes gives 25; a null or zero expected size gives 0, but the bar
        // is indeterminate only when expected is null.
        val progress = if (expected != null && expected > 0) ((bytes * 100) / expected).toInt().coerceIn(0, 100) else 0
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("DashcamViewer download")
            .setContentText(title)
            .setProgress(100, progress, expected == null)
            .setOngoing(true)
            .addAction(0, "Cancel", cancelIntent)
            .build()
    }

    private fun startForegroundCompat(notification: Notification) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    /**
     * Called from the observer coroutine; reusing NOTIFICATION_ID replaces the foreground
     * notification rather than adding a new one.
     */
    fun updateNotification(title: String, bytes: Long, expected: Long?) {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(title, bytes, expected))
    }

    /**
     * Invoked by Android when the dataSync foreground time limit expires.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Fail closed: cancel the transfer, then stopSelf keeps the expiring
        // service from remaining alive.
        container.cancelDownload()
        container.abandonDownloadReservation("Android dataSync time limit reached")
        transfer?.cancel(CancellationException("Android dataSync time limit reached"))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    override fun onDestroy() {
        observer?.cancel()
        transfer?.cancel()
        // Cancelling the scope also stops any coroutine launched without a stored Job, such as the
        // cleanup launches above.
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "org.sybevio.dashcamviewer.action.DOWNLOAD"
        const val ACTION_CANCEL = "org.sybevio.dashcamviewer.action.CANCEL_DOWNLOAD"
        const val EXTRA_FOLDER = "media_folder"
        const val EXTRA_MEDIA_PATH = "media_path"
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 4
    }
}
