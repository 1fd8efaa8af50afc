/*
 * Calls ZebraPrinter directly, without Android, against a PrinterStandIn or a hand-made
 * ServerSocket. Failures are checked through refused, which matches part of a PrintException
 * message. Covers the check report's verdicts and partial answers, the size floors for install
 * files, and firmware progress.
 */
package com.pelrivel.autoprinter

import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZebraPrinterTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Passes only if action throws PrintException whose message contains expected. A normal return
     * fails, and any other exception propagates out of the test.
     */
    private fun refused(expected: String, action: () -> Unit) {
        try {
            action()
            fail("expected: $expected")
        } catch (e: ZebraPrinter.PrintException) {
            assertTrue(e.message, e.message!!.contains(expected))
        }
    }

    @Test
    fun checkReportGivesAVerdictForEachPdfMode() {
        val printer = startPrinter(tmp.newFolder())
        // Sets or removes apl.enable in the server's map; a removed setting makes getvar answer
        // "?". Returns the text after the first blank line, the verdict.
        fun verdict(mode: String?): String {
            if (mode == null) printer.settings.remove("apl.enable") else printer.settings["apl.enable"] = mode
            return ZebraPrinter.checkPrinter("127.0.0.1", printer.port()).substringAfter("\n\n")
        }
        assertTrue(verdict("pdf").startsWith("PDF Direct is ON."))
        assertTrue(verdict("zpl").startsWith("PDF Direct is OFF (mode: zpl)."))
        assertTrue(verdict("line_print").startsWith("Printer is in 'line_print' mode, not 'pdf'"))
        assertTrue(verdict(null).startsWith("This printer does NOT understand the PDF setting"))
    }

    @Test
    fun checkKeepsPartialAnswersAndFailsWhenNoneCame() {
        // The first connection answers one quoted model value and closes, so the report keeps the
        // model and gives the unknown-setting verdict. The second is closed with linger 0, which
        // resets it, so no query is answered and checkPrinter throws.
        ServerSocket(0).use { server ->
            Thread {
                server.accept().use { it.getOutputStream().write("\"ZT230\"".toByteArray()) }
                server.accept().apply { setSoLinger(true, 0) }.close()
            }.start()
            val report = ZebraPrinter.checkPrinter("127.0.0.1", server.localPort)
            assertTrue(report, report.startsWith("Printer report:\nModel: ZT230\n"))
            assertTrue(report.contains("\n\nThis printer does NOT understand the PDF setting"))
            refused("Printer at 127.0.0.1:${server.localPort} did not answer queries") {
                ZebraPrinter.checkPrinter("127.0.0.1", server.localPort)
            }
        }
    }

    @Test
    fun printerFilesTooSmallAreRefusedBeforeSending() {
        // The size check comes first, so this refusal is reached whatever listens on port 9.
        val firmware = tmp.newFile("fw.zpl").apply { writeBytes(ByteArray(999_999)) }
        refused("fw.zpl is only 999999 bytes — too small to be printer firmware") {
            ZebraPrinter.sendFirmware(firmware, "127.0.0.1", 9) {}
        }
        val device = tmp.newFile("pdf.nrd").apply { writeBytes(ByteArray(99_999)) }
        refused("pdf.nrd is only 99999 bytes — too small to be a virtual-device file") {
            ZebraPrinter.installVirtualDevice(device, "127.0.0.1", 9) {}
        }
    }

    @Test
    fun firmwareProgressRisesOncePerPercentToOneHundred() {
        val printerFolder = tmp.newFolder()
        val printer = startPrinter(printerFolder)
        // Progress must end at 100, and equal its own sorted, de-duplicated copy: it only rises
        // and each percent appears once.
        val firmware = tmp.newFile("fw.zpl").apply { writeBytes(ByteArray(3_000_000)) }
        val progress = mutableListOf<Int>()
        ZebraPrinter.sendFirmware(firmware, "127.0.0.1", printer.port()) { progress += it }
        assertEquals(100, progress.last())
        assertEquals(progress.sorted().distinct(), progress)
        // Waits up to 500 × 20 ms, 10 s, for the printer to save the stream, which can land after
        // sendFirmware has returned.
        repeat(500) { if (printerFolder.list()!!.isEmpty()) Thread.sleep(20) }
        assertEquals(3_000_000L, printerFolder.listFiles()!![0].length())
    }
}
