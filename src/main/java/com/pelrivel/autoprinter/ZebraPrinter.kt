package com.pelrivel.autoprinter

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale

/**
 * Sends raw data (ZPL labels, PDFs, printer commands) straight to a Zebra
 * printer over TCP — no printer driver involved.
 */
object ZebraPrinter {

    /** Small hand-written ZPL test label. */
    private const val TEST_LABEL = """^XA
^CF0,40
^FO40,40^FDNORTHWIND TEST PRINT^FS
^CF0,28
^FO40,100^FDThe tablet can reach this printer.^FS
^FO40,135^FDAuto-printing is set up correctly.^FS
^XZ"""

    class PrintException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /** Page content stream of the test PDF. */
    private const val TEST_PDF_CONTENT = "BT /F1 22 Tf 20 380 Td (NORTHWIND PDF TEST) Tj ET\n" +
        "BT /F1 12 Tf 20 345 Td (PDF Direct is working on this printer.) Tj ET"

    /**
     * Builds a minimal, well-formed single-page PDF with a correct xref table.
     * Every byte offset below is computed from the bytes written so far, so
     * the table is exact.
     */
    private fun buildTestPdf(): ByteArray {
        val objs = listOf(
            "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n",
            "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n",
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 288 432]" +
                "/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>endobj\n",
            "4 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\n",
            "5 0 obj<</Length ${TEST_PDF_CONTENT.length}>>stream\n$TEST_PDF_CONTENT\nendstream\nendobj\n",
        )
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = mutableListOf<Int>()
        for (obj in objs) {
            // Offsets are counted in chars but used as byte offsets. This only holds because every
            // char written is ASCII, which matches the US_ASCII encoding below.
            offsets.add(sb.length)
            sb.append(obj)
        }
        val xrefPos = sb.length
        // The count is one more than the number of objects because entry 0 is the mandatory
        // free-list head written next.
        sb.append("xref\n0 ${objs.size + 1}\n")
        sb.append("0000000000 65535 f \n")
        for (off in offsets) {
            // Each xref entry must be exactly 20 bytes; this format gives 10 digits, space, 5
            // digits, " n ", newline. Locale.US keeps the digits ASCII.
            sb.append(String.format(Locale.US, "%010d 00000 n \n", off))
        }
        sb.append("trailer<</Size ${objs.size + 1}/Root 1 0 R>>\n")
        sb.append("startxref\n$xrefPos\n%%EOF")
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }

    /** Sends a minimal, well-formed test PDF to check that PDF Direct works. */
    fun sendTestPdf(ip: String, port: Int, timeoutMs: Int = 8000) =
        sendBytes(buildTestPdf(), "test PDF", ip, port, timeoutMs)

    /**
     * The standard Zebra command that turns on PDF Direct (apl.enable = pdf),
     * followed by a device reset to apply it.
     */
    fun enablePdfMode(ip: String, port: Int, timeoutMs: Int = 8000) {
        // setvar comes before the reset so the new value is set before the printer restarts. Each
        // command is CRLF-terminated.
        val cmds = "! U1 setvar \"apl.enable\" \"pdf\"\r\n" +
            "! U1 setvar \"device.reset\" \"\"\r\n"
        sendBytes(cmds.toByteArray(Charsets.US_ASCII), "enable-PDF command", ip, port, timeoutMs)
    }

    /**
     * Sets "scale-to-fit" in apl.settings, then resets the printer to apply it,
     * so incoming PDFs are fitted to the loaded media.
     */
    fun enableScaleToFit(ip: String, port: Int, timeoutMs: Int = 8000) {
        val cmds = "! U1 setvar \"apl.settings\" \"scale-to-fit\"\r\n" +
            "! U1 setvar \"device.reset\" \"\"\r\n"
        sendBytes(cmds.toByteArray(Charsets.US_ASCII), "scale-to-fit command", ip, port, timeoutMs)
    }

    /**
     * Asks the printer what it is and how it's configured, sending every
     * getvar query over one connection. Returns a ready-to-display report.
     */
    fun checkPrinter(ip: String, port: Int, timeoutMs: Int = 8000): String {
        if (ip.isBlank()) throw PrintException("Printer IP is not configured")
        val queries = listOf(
            "device.product_name" to "Model",
            "appl.name" to "Firmware",
            "apl.enable" to "PDF mode",
            "apl.settings" to "PDF options",
        )
        val results = mutableListOf<String>()
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), timeoutMs)
                // This read timeout applies to each getvar reply and is separate from the connect
                // timeout.
                socket.soTimeout = 3000
                val out: OutputStream = socket.getOutputStream()
                val inp: InputStream = socket.getInputStream()
                for ((setting, _) in queries) {
                    out.write("! U1 getvar \"$setting\"\r\n".toByteArray(Charsets.US_ASCII))
                    out.flush()
                    results += readQuotedReply(inp)
                }
            }
        } catch (e: Exception) {
            // Results stay index-aligned with queries because they are appended in order. The
            // first failed query ends the loop, so later entries show "(no reply)".
            if (results.isEmpty()) {
                throw PrintException("Printer at $ip:$port did not answer queries — ${describe(e)}", e)
            }
            // Partial answers are still useful; the report will show "(no reply)" below.
        }
        val report = StringBuilder("Printer report:\n")
        queries.forEachIndexed { i, (_, name) ->
            report.append("$name: ${results.getOrNull(i) ?: "(no reply)"}\n")
        }
        // Index 2 is "apl.enable", so the order of the queries list must not change without
        // updating this.
        val pdfMode = results.getOrNull(2) ?: ""
        report.append("\n")
        report.append(
            when {
                pdfMode == "pdf" ->
                    "PDF Direct is ON. If the test PDF still doesn't print, the printer " +
                    "accepts PDFs but can't render this one — check label size/media, or the " +
                    "firmware needs updating."
                pdfMode == "none" || pdfMode == "zpl" ->
                    "PDF Direct is OFF (mode: $pdfMode). The Enable PDF button's setting did " +
                    "not stick. The printer may need a firmware update to keep it."
                // Both a "?" reply and no reply are read as the setting being unsupported.
                pdfMode == "?" || pdfMode.isBlank() ->
                    "This printer does NOT understand the PDF setting — it has no PDF Direct " +
                    "support (needs a Link-OS printer, firmware v6.3+, or a PDF Direct " +
                    "virtual device installed). PDFs sent raw will never print; the printer " +
                    "firmware must be updated first."
                else ->
                    "Printer is in '$pdfMode' mode, not 'pdf' — another virtual device is " +
                    "active. Press Enable PDF mode, wait 30s, then check again."
            }
        )
        return report.toString()
    }

    /** Reads bytes until the second '"' of a getvar reply line; returns what was inside. */
    private fun readQuotedReply(inp: InputStream): String {
        val sb = StringBuilder()
        var quotes = 0
        while (quotes < 2) {
            // A read timeout is treated like end of stream, so a silent printer costs at most
            // soTimeout per query and yields "".
            val b = try { inp.read() } catch (e: SocketTimeoutException) { -1 }
            if (b < 0) break
            val c = b.toChar()
            // Quote characters themselves are dropped; only text between the first and second
            // quote is kept. A reply with no quotes returns "".
            if (c == '"') { quotes++; continue }
            if (quotes == 1) sb.append(c)
        }
        return sb.toString().trim()
    }

    /**
     * Firmware update: streams the firmware file to the printer's raw port,
     * reporting progress in percent. Refuses files too small to be firmware.
     */
    fun sendFirmware(file: File, ip: String, port: Int, onProgress: (Int) -> Unit) {
        if (ip.isBlank()) throw PrintException("Printer IP is not configured")
        if (!file.exists()) throw PrintException("Firmware file is gone: ${file.path}")
        val total = file.length()
        if (total < 1_000_000L) {
            throw PrintException("${file.name} is only $total bytes — too small to be printer firmware")
        }
        var sent = 0L
        var lastPct = -1
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), 10_000)
                socket.getOutputStream().use { out ->
                    FileInputStream(file).use { inp ->
                        val buf = ByteArray(65_536)
                        var n: Int
                        while (inp.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n)
                            sent += n
                            // The math is done in Long because sent * 100 overflows Int once about
                            // 21 MB have been sent. Total is at least 1,000,000 here, so it is
                            // never zero.
                            val pct = (sent * 100 / total).toInt()
                            // A first chunk always reports, since lastPct starts at -1. After
                            // that, onProgress fires only when the whole percent changes, from 0
                            // to 100.
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                        out.flush()
                    }
                }
            }
        } catch (e: Exception) {
            throw PrintException(
                "Firmware send stopped at ${sent * 100 / total}% — ${describe(e)}. " +
                    "The printer discards incomplete firmware, so it is safe: wait for it to " +
                    "sit idle, move the tablet closer to the WiFi router, and try again.", e
            )
        }
    }

    /** Sends the PDF Direct virtual-device file to the printer, then enables PDF mode. */
    fun installVirtualDevice(file: File, ip: String, port: Int, onProgress: (Int) -> Unit) {
        if (ip.isBlank()) throw PrintException("Printer IP is not configured")
        val data = try {
            file.readBytes()
        } catch (t: Throwable) {
            throw PrintException("Cannot read ${file.name} (${describe(t)})", t)
        }
        // Sanity-check the size.
        if (data.size < 100_000) {
            throw PrintException("${file.name} is only ${data.size} bytes — too small to be a virtual-device file")
        }
        // Download header: target file name and payload size in hex.
        val hex = String.format(Locale.US, "%08X", data.size)
        val header = "! CISDFCRC16\r\n0000\r\nE:VIRTUAL-DEV-PDF.NRD\r\n$hex\r\n0000\r\n"
            .toByteArray(Charsets.US_ASCII)
        // The header counts toward progress, so the percent includes it. Total is never zero
        // because data has at least 100,000 bytes.
        val total = (header.size + data.size).toLong()
        var sent = 0L
        var lastPct = -1
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), 10_000)
                socket.getOutputStream().use { out ->
                    out.write(header)
                    sent += header.size
                    var off = 0
                    while (off < data.size) {
                        val n = minOf(65_536, data.size - off)
                        out.write(data, off, n)
                        off += n
                        sent += n
                        val pct = (sent * 100 / total).toInt()
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(pct)
                        }
                    }
                    out.flush()
                }
            }
            // This waits after the download connection has closed before a new connection sends
            // the enable command.
            Thread.sleep(3000)
            enablePdfMode(ip, port)
        } catch (e: Exception) {
            // A PrintException from enablePdfMode keeps its own message instead of being reported
            // as a stopped install.
            if (e is PrintException) throw e
            throw PrintException(
                "Install stopped at ${sent * 100 / total}% — ${describe(e)}. " +
                    "Nothing is damaged; wait for the printer to sit idle and try again.", e
            )
        }
    }

    /** Sends a small hand-written ZPL test label. */
    fun sendTestLabel(ip: String, port: Int, timeoutMs: Int = 8000) =
        sendBytes(TEST_LABEL.toByteArray(Charsets.US_ASCII), "test label", ip, port, timeoutMs)

    /** Sends a downloaded file (ZPL or PDF) raw to the printer. */
    fun sendFile(file: File, ip: String, port: Int, timeoutMs: Int = 8000) {
        if (!file.exists()) throw PrintException("File does not exist: ${file.path}")

        // Read the bytes up front so a read failure is reported as such.
        val bytes = try {
            file.readBytes()
        } catch (t: Throwable) {
            throw PrintException("Cannot READ ${file.name} (${describe(t)}) — likely a file-access permission problem", t)
        }
        // An empty file is refused here rather than opening a connection that sends nothing.
        if (bytes.isEmpty()) {
            throw PrintException("${file.name} is empty (0 bytes) — download may not have finished")
        }
        sendBytes(bytes, "${file.name} (${bytes.size} bytes)", ip, port, timeoutMs)
    }

    private fun sendBytes(bytes: ByteArray, label: String, ip: String, port: Int, timeoutMs: Int) {
        if (ip.isBlank()) throw PrintException("Printer IP is not configured")
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), timeoutMs)
                socket.soTimeout = timeoutMs
                socket.getOutputStream().use { out ->
                    out.write(bytes)
                    out.flush()
                }
            }
        } catch (e: Exception) {
            // Every failure, including connect timeout and unknown host, surfaces as a
            // PrintException naming the label and address.
            throw PrintException("Failed to send $label to $ip:$port — ${describe(e)}", e)
        }
    }

    /**
     * Example results are "SocketTimeoutException: connect timed out", or just the class name when
     * the message is null.
     */
    private fun describe(e: Throwable): String =
        "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}"
}
