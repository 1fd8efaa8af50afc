package com.pelrivel.autoprinter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.pelrivel.autoprinter.databinding.ActivityMainBinding
import java.io.File

/**
 * One-screen control panel. Saves the settings, starts/stops the background
 * watcher service, and offers buttons that send straight to the printer:
 *   - "Test print" sends a ZPL label — proves raw printing works.
 *   - "Test PDF"   sends a test PDF — proves this printer can print PDFs.
 *   - enable-PDF, scale-to-fit, printer check and firmware / PDF Direct install.
 * The status line + "last activity" line are the log if something fails.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    private val refreshHandler = Handler(Looper.getMainLooper())
    /** The running state that the status line shows. */
    private var shownRunning = false
    /**
     * Reposts itself every 2 seconds so the "last activity" line keeps up with the background
     * service, and the status line with the service starting or stopping after a Start or Stop
     * click. onResume starts it and onPause removes it, so it only runs while the screen is
     * visible.
     */
    private val refreshTick = object : Runnable {
        override fun run() {
            if (Prefs.isRunning(this@MainActivity) != shownRunning) updateStatus() else updateActivityLine()
            refreshHandler.postDelayed(this, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Restore saved settings into the fields.
        binding.ipInput.setText(Prefs.getIp(this))
        binding.portInput.setText(Prefs.getPort(this).toString())
        binding.folderInput.setText(Prefs.getFolder(this))

        updateStatus()

        binding.grantAccessButton.setOnClickListener { requestAllFilesAccess() }

        binding.batteryButton.setOnClickListener { requestBatteryExemption() }

        binding.startButton.setOnClickListener {
            val ip = binding.ipInput.text.toString().trim()
            // An empty or non-numeric port falls back to 9100, for example "abc" gives 9100. The
            // same fallback is repeated wherever a printer action reads the port.
            val port = binding.portInput.text.toString().trim().toIntOrNull() ?: 9100
            // A blank folder becomes the public Downloads path, and that expanded path is what
            // gets saved.
            val folder = binding.folderInput.text.toString().trim()
                .ifBlank { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path }

            // Settings are saved before the service is started.
            Prefs.save(this, ip, port, folder)

            val intent = Intent(this, PrintWatcherService::class.java)
            ContextCompat.startForegroundService(this, intent)
            updateStatus()
        }

        binding.stopButton.setOnClickListener {
            stopService(Intent(this, PrintWatcherService::class.java))
            updateStatus()
        }

        binding.testButton.setOnClickListener {
            runPrinterAction("Sending ZPL test label…") { ip, port ->
                ZebraPrinter.sendTestLabel(ip, port)
                "ZPL test label sent OK. If it printed, the connection is good."
            }
        }

        binding.testPdfButton.setOnClickListener {
            runPrinterAction("Sending test PDF…") { ip, port ->
                ZebraPrinter.sendTestPdf(ip, port)
                "Test PDF sent OK. If it printed, PDF printing works end-to-end. " +
                    "If the ZPL test prints but this doesn't, PDF Direct is off — try the Enable PDF mode button."
            }
        }

        binding.scaleFitButton.setOnClickListener {
            runPrinterAction("Sending scale-to-fit command…") { ip, port ->
                ZebraPrinter.enableScaleToFit(ip, port)
                "Scale-to-fit command sent. The printer will restart (about 30 seconds), then print a PDF again — pages will be resized to the label."
            }
        }

        binding.checkButton.setOnClickListener {
            runPrinterAction("Asking the printer about itself…") { ip, port ->
                ZebraPrinter.checkPrinter(ip, port)
            }
        }

        binding.firmwareButton.setOnClickListener { startFirmwareUpdate() }

        binding.enablePdfButton.setOnClickListener {
            runPrinterAction("Sending enable-PDF command…") { ip, port ->
                ZebraPrinter.enablePdfMode(ip, port)
                "Enable-PDF command sent. The printer will restart (about 30 seconds), " +
                    "then try the Test PDF button again."
            }
        }
    }

    /**
     * Looks for the newest printer file in Downloads — either the ZT410
     * firmware (.zpl, over 1 MB) or the PDF Direct virtual device (.nrd,
     * over 100 KB). Branches on the FILE: a .nrd gets installed (adds PDF
     * printing); a .zpl gets sent as firmware. The operator downloads the
     * file in the tablet's browser first, so it lands in Downloads. A
     * confirm dialog names the file, its size and the printer address.
     */
    private fun startFirmwareUpdate() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // listFiles() returns null when Downloads can't be read, for example before "All files
        // access" is granted, and that counts as no file found. Names are lowercased so ".ZPL" and
        // ".NRD" also match. A .zpl must be over 1,000,000 bytes and a .nrd over 100,000 bytes. Of
        // the files that qualify, the one modified most recently wins.
        val fw = downloads.listFiles()
            ?.filter { it.isFile && ((it.name.lowercase().endsWith(".zpl") && it.length() > 1_000_000) || (it.name.lowercase().endsWith(".nrd") && it.length() > 100_000)) }
            ?.maxByOrNull { it.lastModified() }

        if (fw == null) {
            binding.statusText.text = "No printer file found in Downloads. " +
                "In the tablet's browser, download from zebra.com either the ZT410 " +
                "firmware (.zpl, about 30-80 MB) or the PDF Direct virtual device " +
                "(.nrd), then press this button again."
            return
        }

        val isNrd = fw.name.lowercase().endsWith(".nrd")
        // Integer division rounds down: a 45,600,000-byte file shows as 45 MB, and a 150,000-byte
        // .nrd shows as 0 MB.
        val mb = fw.length() / 1_000_000
        val title = if (isNrd) "Install PDF Direct onto printer?" else "Update printer firmware?"
        val message = if (isNrd)
            "Install ${fw.name} (${mb} MB) onto the printer at ${binding.ipInput.text}?\n\n" +
                "This adds PDF printing to the printer, switches it to PDF mode and restarts " +
                "it (about 30 seconds).\n\nKeep the tablet on this screen until it reaches 100%."
        else
            "Send ${fw.name} (${mb} MB) to the printer at ${binding.ipInput.text}?\n\n" +
                "After it reaches 100% the printer updates itself: its lights will flash and " +
                "it will restart. That takes several minutes.\n\n" +
                "Do NOT turn the printer off until it is back and sitting idle.\n" +
                "Keep the tablet on this screen until sending reaches 100%."

        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(if (isNrd) "Install" else "Send firmware") { _, _ ->
                if (isNrd) doNrdInstall(fw) else doFirmwareSend(fw)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Install a .nrd (virtual device) file. Keeps the screen on while running. */
    private fun doNrdInstall(fw: File) {
        val ip = binding.ipInput.text.toString().trim()
        val port = binding.portInput.text.toString().trim().toIntOrNull() ?: 9100
        // Turns off the printer buttons so a second transfer or command can't start while this one
        // is running. They are turned back on in the final runOnUiThread block, whether the
        // install succeeded or failed.
        setButtonsEnabled(false)
        // Keeps the screen on for the whole transfer. The flag is cleared once the thread
        // finishes.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding.statusText.text = "Installing ${fw.name} on $ip:$port… 0%"

        Thread {
            val result = try {
                // The progress callback runs on the worker thread, so each percentage update is
                // posted to the UI thread.
                ZebraPrinter.installVirtualDevice(fw, ip, port) { pct ->
                    runOnUiThread { binding.statusText.text = "Installing PDF Direct… $pct% — keep this screen on" }
                }
                "PDF Direct installed and switched on. The printer is restarting (about 30 seconds). " +
                    "Then press 'Check printer' — PDF mode should say 'pdf' — and try 'Test print (PDF)'."
            } catch (e: ZebraPrinter.PrintException) {
                "FAILED: ${e.message}"
            }
            // Views may only be touched on the main thread, so the result and the cleanup are
            // posted there.
            runOnUiThread {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                setButtonsEnabled(true)
                binding.statusText.text = result
            }
        }.start()
    }

    /**
     * Sends a .zpl firmware file with the same flow as doNrdInstall: buttons off, screen kept on,
     * progress shown, cleanup on the UI thread.
     */
    private fun doFirmwareSend(fw: File) {
        val ip = binding.ipInput.text.toString().trim()
        val port = binding.portInput.text.toString().trim().toIntOrNull() ?: 9100
        setButtonsEnabled(false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding.statusText.text = "Sending ${fw.name} to $ip:$port… 0%"

        Thread {
            val result = try {
                ZebraPrinter.sendFirmware(fw, ip, port) { pct ->
                    runOnUiThread {
                        binding.statusText.text = "Sending firmware… $pct% — keep this screen on"
                    }
                }
                "Firmware sent (100%). The printer is now updating itself — lights will flash " +
                    "and it will restart. Do NOT power it off. When it has been idle for a minute, " +
                    "press 'Check printer' to confirm the new firmware version, then press " +
                    "'Enable PDF mode on printer'."
            } catch (e: ZebraPrinter.PrintException) {
                "FAILED: ${e.message}"
            }
            runOnUiThread {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                setButtonsEnabled(true)
                binding.statusText.text = result
            }
        }.start()
    }

    /** Run a printer-network action off the main thread and show the result. */
    private fun runPrinterAction(startMsg: String, action: (String, Int) -> String) {
        val ip = binding.ipInput.text.toString().trim()
        val port = binding.portInput.text.toString().trim().toIntOrNull() ?: 9100
        setButtonsEnabled(false)
        binding.statusText.text = "$startMsg ($ip:$port)"
        // Network I/O must stay off the main thread. A PrintException becomes a "FAILED: …" status
        // instead of a crash.
        Thread {
            val result = try {
                action(ip, port)
            } catch (e: ZebraPrinter.PrintException) {
                "FAILED: ${e.message}"
            }
            runOnUiThread {
                setButtonsEnabled(true)
                binding.statusText.text = result
            }
        }.start()
    }

    /**
     * Covers only the buttons that talk to the printer. The start, stop, access and battery
     * buttons stay enabled.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        binding.testButton.isEnabled = enabled
        binding.testPdfButton.isEnabled = enabled
        binding.enablePdfButton.isEnabled = enabled
        binding.scaleFitButton.isEnabled = enabled
        binding.checkButton.isEnabled = enabled
        binding.firmwareButton.isEnabled = enabled
    }

    override fun onResume() {
        super.onResume()
        updateStatus()
        // Posting at once refreshes the line straight away, and the tick then repeats every 2
        // seconds.
        refreshHandler.post(refreshTick)
    }

    override fun onPause() {
        super.onPause()
        // Without this the tick would keep rescheduling itself while the activity is not visible.
        refreshHandler.removeCallbacks(refreshTick)
    }

    private fun updateStatus() {
        shownRunning = Prefs.isRunning(this)
        binding.statusText.text =
            if (shownRunning) "Status: running — watching ${Prefs.getFolder(this)}"
            else "Status: stopped"
        updateActivityLine()
    }

    private fun updateActivityLine() {
        binding.activityText.text = "Last activity: ${Prefs.getLastEvent(this)}"
    }

    /** On Android 11+, asks for the "All files access" special permission if not yet granted. */
    private fun requestAllFilesAccess() {
        // isExternalStorageManager and this settings screen exist only from Android 11 (R), so on
        // older versions nothing happens. It also does nothing when access is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }
    }

    /** Ask Android to exempt this app from battery optimization. */
    private fun requestBatteryExemption() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Opens the system prompt only when the app is not already exempt from battery
        // optimization.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }
    }
}
