/*
 * Runs as a foreground service that, once created, watches the configured folder for PDFs and also
 * sweeps the PDFs already sitting there. Both paths end in tryPrint, which queues doPrint on a
 * single-thread executor so sends run one at a time, off the main thread. Observer events are
 * first delayed 800 ms on a main-looper handler. doPrint asks Prefs whether the file's
 * modification time was already recorded, sends the file through ZebraPrinter, then records the
 * time and updates the status text and the notification. onDestroy clears the running flag, stops
 * the observer, drops pending delayed posts and shuts the executor down.
 */
package com.pelrivel.autoprinter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Foreground service that watches a folder for new PDFs and sends each one to
 * the configured printer through ZebraPrinter.
 *
 * Uses android.os.FileObserver on MOVED_TO and CLOSE_WRITE events to catch new files.
 */
class PrintWatcherService : Service() {

    private var observer: FileObserver? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread keeps sends serialized in the order they are submitted.
     */
    private val printExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val channelId = "autoprinter_channel"
    private val notifId = 1001

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // This runs after createChannel because the notification refers to channelId.
        startForeground(notifId, buildNotification("Watching for new labels…"))
        Prefs.setRunning(this, true)
        startWatching()
        // Also pick up any PDFs already sitting in the folder.
        scanExistingFiles()
    }

    /**
     * All setup happens in onCreate, so repeated start intents do nothing extra, and START_STICKY
     * asks the system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        Prefs.setRunning(this, false)
        observer?.stopWatching()
        // A debounced event still waiting would hit the shut-down executor; the next start's scan
        // picks its file up instead.
        handler.removeCallbacksAndMessages(null)
        printExecutor.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // -- Watching ------------------------------------------------------------

    private fun startWatching() {
        val folderPath = Prefs.getFolder(this)
        val folder = File(folderPath)
        if (!folder.exists()) folder.mkdirs()

        // MOVED_TO + CLOSE_WRITE fire once a file has been written or moved in.
        // Printing is delayed briefly as a debounce.
        val mask = FileObserver.MOVED_TO or FileObserver.CLOSE_WRITE
        observer = object : FileObserver(folder, mask) {
            override fun onEvent(event: Int, path: String?) {
                if (path == null) return
                // path is the file name relative to folder, and the extension check ignores case,
                // so "LABEL.PDF" passes.
                if (!path.lowercase(Locale.ROOT).endsWith(".pdf")) return
                // Each event posts its own delayed task, so one file can be queued more than once.
                // The later copy is skipped by wasPrinted once the first has been marked.
                handler.postDelayed({ tryPrint(File(folder, path)) }, 800) // small debounce
            }
        }
        observer?.startWatching()
    }

    private fun scanExistingFiles() {
        val folder = File(Prefs.getFolder(this))
        // listFiles returns null when the folder is missing or unreadable, which the safe call
        // below handles.
        val files = folder.listFiles { f -> f.isFile && f.name.lowercase(Locale.ROOT).endsWith(".pdf") }
        // A file found here may also be reported by the observer, and wasPrinted removes that
        // duplicate.
        files?.forEach { tryPrint(it) }
    }

    private fun tryPrint(file: File) {
        printExecutor.execute { doPrint(file) }
    }

    private fun doPrint(file: File) {
        // The file may have been deleted or moved away between the event and this task.
        if (!file.exists()) return
        if (Prefs.wasPrinted(this, file.name, file.lastModified())) {
            Prefs.setLastEvent(this, "Skipped ${file.name} (already printed before)")
            return
        }

        val ip = Prefs.getIp(this)
        val port = Prefs.getPort(this)
        Prefs.setLastEvent(this, "Sending ${file.name} to $ip:$port…")
        try {
            ZebraPrinter.sendFile(file, ip, port)
            // The file is marked only after a successful send, so a failed file is tried again on
            // its next event or at the next startup scan.
            Prefs.markPrinted(this, file.name, file.lastModified())
            Prefs.setLastEvent(this, "Sent ${file.name} to printer OK")
            updateNotification("Printed: ${file.name}")
        } catch (e: ZebraPrinter.PrintException) {
            Prefs.setLastEvent(this, "FAILED ${file.name}: ${e.message}")
            updateNotification("Print failed: ${file.name} — ${e.message}")
        }
    }

    // -- Notification --------------------------------------------------------

    private fun createChannel() {
        val chan = NotificationChannel(
            channelId, "Auto Printer", NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(chan)
    }

    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, channelId)
            .setContentTitle("Label Relay")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .setOngoing(true)
            .build()

    /**
     * Reusing notifId replaces the foreground notification instead of adding a new one.
     */
    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java)
            ?.notify(notifId, buildNotification(text))
    }
}
