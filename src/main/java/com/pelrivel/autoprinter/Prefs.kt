/*
 * Persists the printer address, watch folder, a running flag, the latest status line and per-file
 * print markers in one private SharedPreferences file. Every accessor reopens that file by NAME,
 * and every write goes through apply(). The watcher service reads the folder and the printer
 * address from here and reports its status through setLastEvent. It uses markPrinted and
 * wasPrinted to avoid resending a file whose modification time has not changed.
 */
package com.pelrivel.autoprinter

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Thin wrapper around SharedPreferences for the few values we persist. */
object Prefs {
    private const val NAME = "autoprinter_prefs"
    private const val KEY_IP = "printer_ip"
    private const val KEY_PORT = "printer_port"
    private const val KEY_FOLDER = "watch_folder"
    private const val KEY_RUNNING = "service_running"
    /**
     * Print-marker keys are this prefix plus the bare file name, for example "printed_label.pdf",
     * so two files with the same name in different folders share one entry.
     */
    private const val KEY_PRINTED_PREFIX = "printed_"

    fun getIp(ctx: Context): String = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        .getString(KEY_IP, "") ?: ""

    /**
     * Falls back to port 9100 when no port has been saved.
     */
    fun getPort(ctx: Context): Int = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        .getInt(KEY_PORT, 9100)

    fun getFolder(ctx: Context): String = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        .getString(KEY_FOLDER, "/storage/emulated/0/Download") ?: "/storage/emulated/0/Download"

    /**
     * All three values go into one edit, so they are applied together rather than one at a time.
     */
    fun save(ctx: Context, ip: String, port: Int, folder: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_IP, ip)
            .putInt(KEY_PORT, port)
            .putString(KEY_FOLDER, folder)
            .apply()
    }

    fun setRunning(ctx: Context, running: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_RUNNING, running).apply()
    }

    fun isRunning(ctx: Context): Boolean = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        .getBoolean(KEY_RUNNING, false)

    /** Stores the latest event text, prefixed with the current time. */
    fun setLastEvent(ctx: Context, text: String) {
        // Only the time of day is kept, not the date, so a stored value looks like "[14:03:07]
        // Sent a.pdf to printer OK".
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putString("last_event", "[$ts] $text").apply()
    }

    fun getLastEvent(ctx: Context): String = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        .getString("last_event", "no activity yet") ?: "no activity yet"

    /** Remembers the modification time of a file that has been sent. */
    fun markPrinted(ctx: Context, fileName: String, timestamp: Long) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putLong(KEY_PRINTED_PREFIX + fileName, timestamp).apply()
    }

    /**
     * Returns true only when the stored time equals lastModified exactly. A file that was never
     * marked reads -1 and returns false. A file rewritten under the same name gets a new
     * modification time, so it also returns false and is sent again.
     */
    fun wasPrinted(ctx: Context, fileName: String, lastModified: Long): Boolean {
        val stored = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getLong(KEY_PRINTED_PREFIX + fileName, -1L)
        return stored == lastModified
    }
}
