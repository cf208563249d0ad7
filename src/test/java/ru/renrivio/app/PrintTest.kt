/*
 * Covers the printing path from job JSON to bytes on a socket. PrintJob.parse fills defaults,
 * clamps values and refuses bad jobs with user-facing messages. EscPos.build turns lines into
 * printer bytes. Printer.print sends those bytes to a TCP listener or reports a silent printer.
 */
package ru.renrivio.app

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PrintTest {

    @Test
    fun parseTakesDefaultsAndLimits() {
        val job = PrintJob.parse(
            """{"address": "192.168.1.50", "codepage": 273, "copies": 5,
               "lines": [{"t": "${"x".repeat(130)}", "a": "right", "b": true, "w": true}, {"t": "y", "a": ""}]}""",
        )
        // Expected: port 9100 when none is given, codepage 17 from 273, copies 5 clamped to 3 and
        // text cut to 120 characters. Alignment words map to 'r', and an empty alignment falls
        // back to Line's defaults.
        assertEquals(PrintJob("192.168.1.50", 9100, 17, 3, listOf(Line("x".repeat(120), 'r', true, true), Line("y"))), job)
        assertEquals(400, PrintJob.parse("""{"address": "10.0.0.5", "lines": [${List(400) { "{}" }.joinToString()}]}""").lines.size)
    }

    @Test
    fun parseRefusesBadJobs() {
        fun refused(json: String) = assertThrows(IllegalArgumentException::class.java) { PrintJob.parse(json) }.message
        assertEquals("Адрес принтера должен быть из сети сервиса, например 192.168.1.100.",
            refused("""{"address": "8.8.8.8", "lines": []}"""))
        assertEquals("Неверный порт принтера.", refused("""{"address": "10.0.0.5", "port": 0, "lines": []}"""))
        assertEquals("Неверный порт принтера.", refused("""{"address": "10.0.0.5", "port": 65536, "lines": []}"""))
        // A job without a lines array counts as nothing to print.
        assertEquals("Нечего печатать.", refused("""{"address": "10.0.0.5"}"""))
        assertEquals("Слишком длинный документ.",
            refused("""{"address": "10.0.0.5", "lines": [${List(401) { "{}" }.joinToString()}]}"""))
    }

    @Test
    fun buildWritesEscPos() {
        val lines = listOf(Line("Чек «1» — ёр", 'c', b = true, w = true), Line("ok", 'r'))
        val copy = listOf(
            0x1B, 0x40, 0x1B, 0x74, 17,
            0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11,
            0x97, 0xA5, 0xAA, 0x20, 0x22, 0x31, 0x22, 0x20, 0x2D, 0x20, 0xF1, 0xE0, 0x0A,
            0x1B, 0x61, 2, 0x1B, 0x45, 0, 0x1D, 0x21, 0, 0x6F, 0x6B, 0x0A,
            0x1B, 0x61, 0, 0x1B, 0x45, 0, 0x1D, 0x21, 0, 0x1D, 0x56, 0x42, 3,
        )
        // The expected bytes for one copy appear once per copy, here twice.
        assertEquals((copy + copy).map { it.toByte() }, EscPos.build(lines, 17, 2).toList())
    }

    @Test
    fun printerSendsBytesOrSaysItIsSilent() {
        val lines = listOf(Line("Итого: 100 ₽", 'r', b = true))
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val received = Executors.newSingleThreadExecutor().submit<ByteArray> { server.accept().use { it.getInputStream().readBytes() } }
            Printer.print(PrintJob("127.0.0.1", server.localPort, 17, 2, lines))
            assertArrayEquals(EscPos.build(lines, 17, 2), received.get())
        }

        // A port whose listener is already closed has nothing accepting, so print must fail with a
        // message that names the address.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val error = assertThrows(IllegalStateException::class.java) { Printer.print(PrintJob("127.0.0.1", closed, 17, 1, lines)) }
        assertEquals("Принтер 127.0.0.1 не отвечает. Он включён и в той же сети Wi-Fi?", error.message)
    }
}
