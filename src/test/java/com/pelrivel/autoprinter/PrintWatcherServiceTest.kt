/*
 * Runs PrintWatcherService under Robolectric with the watched folder and printer address in Prefs,
 * against a PrinterStandIn on loopback. PDFs already in the folder are sent at start, new ones
 * after an event and a debounce, and each outcome shows in Prefs' last event and notification
 * 1001. Robolectric's FileObserver never fires, so written() reaches the service's private
 * observer by reflection and calls onEvent with CLOSE_WRITE itself, then moves the looper 800 ms
 * ahead. Sends are counted and checked through the printer's numbered files, read back in name
 * order.
 */
package com.pelrivel.autoprinter

import android.app.Notification
import android.app.NotificationManager
import android.os.FileObserver
import android.os.Looper
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintWatcherServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val watched by lazy { tmp.newFolder() }
    private val printerFolder by lazy { tmp.newFolder() }

    private val lastEvent get() = Prefs.getLastEvent(app)
    private val notification get() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Settings are saved first, so the service created next finds this port and this watched
     * folder.
     */
    private fun startService(port: Int) = Prefs.save(app, "127.0.0.1", port, watched.path)
        .let { Robolectric.buildService(PrintWatcherService::class.java).create() }

    /** Android's FileObserver raises CLOSE_WRITE once a file is written; Robolectric's never does. */
    private fun written(service: PrintWatcherService, name: String, text: String? = null, beforeDebounce: () -> Unit = {}) {
        text?.let { File(watched, name).writeText(it) }
        // The lookup is by the field name "observer"; renaming that field in the service breaks
        // these tests.
        val observer = PrintWatcherService::class.java.getDeclaredField("observer").apply { isAccessible = true }
        (observer.get(service) as FileObserver).onEvent(FileObserver.CLOSE_WRITE, name)
        beforeDebounce()
        // The 800 ms must exceed the service's debounce. beforeDebounce runs after the event but
        // before this time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    }

    private fun printed() = printerFolder.listFiles()!!.sorted().map { it.readText() }

    @Test
    fun sendsPdfsAlreadyThereThenEachNewOneAndSkipsOnesSentBefore() {
        val printer = startPrinter(printerFolder)
        File(watched, "old.pdf").writeText("%PDF old")
        // A .txt file is ignored, here and on the event for new.txt below; only .pdf names, in any
        // case, are sent.
        File(watched, "notes.txt").writeText("not a label")
        val service = startService(printer.port())
        assertTrue(Prefs.isRunning(app))
        waitFor { lastEvent.endsWith("Sent old.pdf to printer OK") }

        written(service.get(), "new.PDF", "%PDF new")
        written(service.get(), "new.txt", "not a label")
        waitFor { notification == "Printed: new.PDF" }
        assertTrue(lastEvent.endsWith("Sent new.PDF to printer OK"))
        waitFor { printed().size == 2 }
        assertEquals(listOf("%PDF old", "%PDF new"), printed())

        service.destroy()
        assertTrue(!Prefs.isRunning(app))
        // With the modification time changed, the restart sends new.PDF again as the third stream.
        // The later event for the same unchanged file is then skipped as already printed.
        File(watched, "new.PDF").setLastModified(1_000_000)
        val again = startService(printer.port())
        waitFor { printed().size == 3 }
        written(again.get(), "new.PDF")
        waitFor { lastEvent.endsWith("Skipped new.PDF (already printed before)") }
        assertEquals(listOf("%PDF old", "%PDF new", "%PDF new"), printed())

        // Stopped within the debounce: the event is dropped and the next start sends the file.
        written(again.get(), "late.pdf", "%PDF late") { again.destroy() }
        startService(printer.port())
        waitFor { printed().size == 4 }
        assertEquals("%PDF late", printed().last())
    }

    @Test
    fun failedSendsGoToLastActivityAndTheNotification() {
        // An empty file fails before any connection, with a 0-byte message, even though the port
        // below is closed.
        File(watched, "empty.pdf").writeText("")
        val closedPort = ServerSocket(0).use { it.localPort }
        val service = startService(closedPort)
        waitFor { lastEvent.contains("FAILED empty.pdf: empty.pdf is empty (0 bytes)") }

        written(service.get(), "label.pdf", "%PDF label")
        waitFor { notification.startsWith("Print failed: label.pdf — Failed to send") }
        // 10 bytes is the length of "%PDF label".
        assertTrue(lastEvent.contains("FAILED label.pdf: Failed to send label.pdf (10 bytes) to 127.0.0.1:$closedPort"))
    }
}
