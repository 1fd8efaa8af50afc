/*
 * Drives MainActivity under Robolectric and checks what its fields and buttons do: saving
 * settings, starting and stopping PrintWatcherService, sending printer commands and picking files
 * to install. Printer buttons talk to a PrinterStandIn on a free loopback port, which saves each
 * stream that is not a getvar/setvar command as a numbered file and keeps a settings map that
 * setvar changes. The app does its work on background threads. Tests therefore either call
 * waitFor, which alternates short sleeps with draining the main looper, or advance the looper
 * clock with idleFor so periodic status refreshes fire. The activity and the printer server are
 * lazy, so a test's Prefs.save made before the first view access is what the screen opens with.
 */
package com.pelrivel.autoprinter

import android.app.AppOpsManager
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import printer.PrinterStandIn

/** Runs the main looper until the condition holds, while background threads do their work. */
fun waitFor(condition: () -> Boolean) {
    // The 15-second limit makes a hang fail fast with "timed out" from check, instead of blocking
    // the test run.
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // Background threads post their results to the main looper, so the condition (status text,
        // button state) only changes after this idle runs those posts.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A printer stand-in on a free local port, saving what it receives into [folder]. */
fun startPrinter(folder: File) = PrinterStandIn(0, folder).also { Thread { it.serve() }.apply { isDaemon = true }.start() }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test gets a fresh root folder, deleted afterwards, so saved settings folders, downloads
     * and printer output never carry over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume; being lazy, this happens on the
     * first view lookup, after any Prefs a test saved.
     */
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity get() = screen.get()
    private val printerFolder by lazy { tmp.newFolder() }
    /**
     * The first read starts the server thread; port 0 lets the OS pick a free port, which port()
     * reports back.
     */
    private val printer by lazy { startPrinter(printerFolder) }
    private val status get() = text(R.id.statusText)

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun type(id: Int, value: String) { activity.findViewById<TextView>(id)!!.text = value }
    private fun tap(id: Int) { activity.findViewById<Button>(id)!!.performClick() }

    /** Taps a printer button with the printer's address saved, and waits for the result. */
    private fun printerAction(button: Int) {
        // In these tests the tap below is the first access to the activity, so the screen is
        // created with this IP, port and folder already in its fields.
        Prefs.save(app, "127.0.0.1", printer.port(), tmp.root.path)
        tap(button)
        waitFor { activity.findViewById<Button>(button)!!.isEnabled }
    }

    /** The [n]th stream the printer saved. */
    private fun received(n: Int): File {
        // The printer writes each stream aside and then moves it into the folder, so a file
        // counted here is complete. The names 001, 002, … sort in arrival order.
        waitFor { printerFolder.list()!!.size > n }
        return printerFolder.listFiles()!!.sorted()[n]
    }

    @Test
    fun opensWithSavedSettingsAndRefreshesLastActivityWhileVisible() {
        Prefs.save(app, "10.0.0.7", 9101, "/labels")
        Prefs.setLastEvent(app, "Sent a.pdf to printer OK")
        assertEquals(listOf("10.0.0.7", "9101", "/labels"), listOf(R.id.ipInput, R.id.portInput, R.id.folderInput).map(::text))
        assertEquals("Status: stopped", status)
        // Last activity is shown after a bracketed prefix, so only the text after "] " is
        // compared.
        assertTrue(text(R.id.activityText).endsWith("] Sent a.pdf to printer OK"))

        Prefs.setLastEvent(app, "Sent b.pdf to printer OK")
        // Two seconds of looper time let the screen's periodic refresh pick up the new event while
        // the activity is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(text(R.id.activityText).endsWith("b.pdf to printer OK"))
        screen.pause()
        Prefs.setLastEvent(app, "Sent c.pdf to printer OK")
        // After pause, four seconds pass and the text still shows b.pdf, so the refresh runs only
        // while the screen is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(text(R.id.activityText).endsWith("b.pdf to printer OK"))
    }

    @Test
    fun startSavesTrimmedSettingsWithFallbacksAndStartsTheService() {
        // The IP is trimmed, the non-numeric port falls back to 9100 and the blank folder falls
        // back to the public Downloads directory, as the assertion below shows.
        type(R.id.ipInput, " 127.0.0.1 ")
        type(R.id.portInput, "abc")
        type(R.id.folderInput, "  ")
        tap(R.id.startButton)

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
        assertEquals(listOf("127.0.0.1", 9100, downloads), listOf(Prefs.getIp(app), Prefs.getPort(app), Prefs.getFolder(app)))
        // Robolectric only records the start request. The service is built and created by hand
        // below so that its running state exists for the status refresh to show.
        val intent = shadowOf(app).nextStartedService
        assertEquals(PrintWatcherService::class.java.name, intent.component!!.className)
        Robolectric.buildService(PrintWatcherService::class.java, intent).create()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Status: running — watching $downloads", status)
    }

    @Test
    fun stopStopsTheServiceAndTheStatusFollows() {
        Prefs.save(app, "127.0.0.1", 9100, tmp.root.path)
        // Creating the service without any tap is enough for the status to say running, so the
        // status follows the service's state rather than the buttons.
        val service = Robolectric.buildService(PrintWatcherService::class.java).create()
        assertTrue(status.startsWith("Status: running"))
        tap(R.id.stopButton)
        // Stop only records a stop request. Running state is cleared by destroy, which the test
        // calls itself.
        assertEquals(PrintWatcherService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(Prefs.isRunning(app))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Status: stopped", status)
    }

    @Test
    fun testPrintSendsAZplLabel() {
        printerAction(R.id.testButton)
        assertTrue(status, status.startsWith("ZPL test label sent OK"))
        assertTrue(received(0).readText().startsWith("^XA"))
    }

    @Test
    fun testPdfSendsAPdfWithAnExactXrefTable() {
        printerAction(R.id.testPdfButton)
        assertTrue(status, status.startsWith("Test PDF sent OK"))
        // US-ASCII maps one byte to one character, so string offsets below equal byte offsets in
        // the file.
        val pdf = received(0).readText(Charsets.US_ASCII)
        // The number on the line after the last "startxref" is the byte offset where the xref
        // table begins.
        val xref = pdf.substringAfterLast("startxref\n").substringBefore("\n").toInt()
        assertTrue(pdf.startsWith("%PDF-1.4\n") && pdf.substring(xref).startsWith("xref\n0 6\n"))
        // drop(3) skips "xref", "0 6" and the entry for object 0, leaving the entries for objects
        // 1 to 5. Each entry is 19 characters plus its newline, 20 bytes. Its first 10 digits are
        // the byte offset where "N 0 obj" must start.
        pdf.substring(xref).lines().drop(3).take(5).forEachIndexed { i, entry ->
            assertEquals(20, entry.length + 1)
            assertTrue(pdf.substring(entry.take(10).toInt()).startsWith("${i + 1} 0 obj"))
        }
    }

    @Test
    fun enablePdfModeSetsAplEnable() {
        printerAction(R.id.enablePdfButton)
        assertTrue(status, status.startsWith("Enable-PDF command sent"))
        // settings is the server's own map, changed by the setvar line the button sends.
        assertEquals("pdf", printer.settings["apl.enable"])
    }

    @Test
    fun scaleToFitSetsAplSettings() {
        printerAction(R.id.scaleFitButton)
        assertTrue(status, status.startsWith("Scale-to-fit command sent"))
        assertEquals("scale-to-fit", printer.settings["apl.settings"])
    }

    @Test
    fun checkPrinterReportsModelFirmwareAndPdfVerdict() {
        printerAction(R.id.checkButton)
        // Model, firmware and both "none" values are the PrinterStandIn's starting settings; mode
        // "none" gives the OFF verdict checked next.
        assertTrue(status, status.startsWith("Printer report:\nModel: ZT410\nFirmware: V75.20.01Z\nPDF mode: none\nPDF options: none\n"))
        assertTrue(status.contains("PDF Direct is OFF (mode: none)"))
    }

    @Test
    fun printerErrorsEndInAFailedStatus() {
        type(R.id.ipInput, " ")
        type(R.id.portInput, "")
        tap(R.id.testButton)
        // The message is set before the background work, with the empty IP shown and the empty
        // port already replaced by 9100.
        assertEquals("Sending ZPL test label… (:9100)", status)
        waitFor { status.startsWith("FAILED") }
        assertEquals("FAILED: Printer IP is not configured", status)

        // A socket opened on port 0 and closed at once yields a port that was just free and now
        // has no listener, so connecting to it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        type(R.id.ipInput, "127.0.0.1")
        type(R.id.portInput, "$closedPort")
        tap(R.id.checkButton)
        waitFor { status.startsWith("FAILED") }
        assertTrue(status, status.startsWith("FAILED: Printer at 127.0.0.1:$closedPort did not answer queries — ConnectException"))
    }

    private fun downloaded(name: String, size: Int) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }, name)
            .apply { writeBytes(ByteArray(size)) }

    /**
     * True while the window carries FLAG_KEEP_SCREEN_ON; confirmInstall uses it to check that the
     * flag is set during a transfer and cleared afterwards.
     */
    private val screenKeptOn get() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /** Taps the install button and confirms the dialog; [whileRunning] runs as the transfer starts. */
    private fun confirmInstall(title: String, whileRunning: () -> Unit = {}) {
        type(R.id.ipInput, "127.0.0.1")
        tap(R.id.firmwareButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // One idle lets the confirmed click start the transfer, so whileRunning sees the
        // in-progress state: disabled buttons and the screen kept on.
        shadowOf(Looper.getMainLooper()).idle()
        whileRunning()
        waitFor { activity.findViewById<Button>(R.id.checkButton)!!.isEnabled }
        assertFalse(screenKeptOn)
    }

    @Test
    fun printerFileInstallPicksTheNewestBigEnoughFile() {
        tap(R.id.firmwareButton)
        assertTrue(status.startsWith("No printer file found in Downloads."))
        // A .zpl of exactly 1,000,000 bytes and a .nrd of exactly 100,000 bytes are not offered:
        // the next tap shows no dialog.
        downloaded("small.zpl", 1_000_000)
        downloaded("small.nrd", 100_000)
        tap(R.id.firmwareButton)
        assertNull(ShadowDialog.getLatestDialog())

        type(R.id.portInput, "${printer.port()}")
        // The uppercase extension is still accepted, and at 1,000,001 bytes the file is one byte
        // over the size that was passed over.
        downloaded("fw.ZPL", 1_000_001).setLastModified(1_000_000)
        confirmInstall("Update printer firmware?")
        assertTrue(status, status.startsWith("Firmware sent (100%)"))
        assertEquals(1_000_001L, received(0).length())

        // This file's modification time, 2,000,000, is later than fw.ZPL's 1,000,000, so it is the
        // one offered, hence the PDF Direct title.
        downloaded("pdf.nrd", 100_001).setLastModified(2_000_000)
        confirmInstall("Install PDF Direct onto printer?") {
            assertFalse(activity.findViewById<Button>(R.id.checkButton)!!.isEnabled)
            assertTrue(screenKeptOn)
        }
        assertTrue(status, status.startsWith("PDF Direct installed and switched on."))
        assertTrue(received(1).readText(Charsets.US_ASCII).startsWith("! CISDFCRC16\r\n0000\r\nE:VIRTUAL-DEV-PDF.NRD\r\n000186A1\r\n"))
        // The install also switches the printer's PDF mode on.
        assertEquals("pdf", printer.settings["apl.enable"])
    }

    @Test
    fun allFilesAccessOpensTheSystemScreenOnlyWhenNotGranted() {
        // Gives the device a primary external storage, which the all-files-access check reads.
        ShadowEnvironment.addExternalDir("emulated")
        val appOps = app.getSystemService(AppOpsManager::class.java)!!
        // Access already allowed: the tap opens no system screen.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        tap(R.id.grantAccessButton)
        assertNull(shadowOf(app).nextStartedActivity)
        // Back to the default mode, as on a fresh install, the tap opens the system grant screen
        // for this package.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        tap(R.id.grantAccessButton)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:com.pelrivel.autoprinter", intent.dataString)
    }

    @Test
    fun batteryButtonAsksForTheExemptionOnlyWhenNotExempt() {
        tap(R.id.batteryButton)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:com.pelrivel.autoprinter", intent.dataString)
        // Once the package is exempt, the second tap starts nothing.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        tap(R.id.batteryButton)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
