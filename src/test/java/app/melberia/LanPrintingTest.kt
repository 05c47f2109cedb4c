/*
 * Robolectric tests of LAN printing through the bridge against FakeLanPrinter, of the ESC/POS
 * bytes EscPosPrinter builds, and of the address, port and error-code checks. Each print call's
 * answer is awaited before the job is read, and each job is compared with the bytes a builder
 * makes.
 */
package app.melberia

import android.util.Base64
import app.melberia.lan.EscPosPrinter
import app.melberia.lan.LanErrors
import app.melberia.lan.LanException
import app.melberia.lan.requireValidIp
import app.melberia.lan.requireValidPort
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanPrintingTest {

    /**
     * Turns int literals into bytes by truncation, so values above 127, such as 0xFA, still fit.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun printJobsReachTheLanPrinterAsBuilt() {
        val page = Page()
        FakeLanPrinter("127.0.0.5", 9100).use { printer ->
            page.bridge.print("p1", "127.0.0.5", 9100, "Caffè 1,20\nTotale")
            assertTrue(page.answer("p1").getBoolean("ok"))
            val ticket = printer.awaitJob()
            assertArrayEquals(EscPosPrinter.fromText("Caffè 1,20\nTotale"), ticket)
            // Feed three lines, then the partial cut.
            assertArrayEquals(bytes(0x1B, 'd'.code, 3, 0x1D, 'V'.code, 1), ticket.copyOfRange(ticket.size - 6, ticket.size))

            // Raw ESC/POS goes through byte for byte, with nothing added before or after.
            val raw = bytes(0x1B, '@'.code, 'H'.code, 0x0A, 0x1D, 'V'.code, 1)
            page.bridge.printEscPos("p2", "127.0.0.5", 9100, Base64.encodeToString(raw, Base64.NO_WRAP))
            page.answer("p2")
            assertArrayEquals(raw, printer.awaitJob())

            page.bridge.testPrinter("p3", "127.0.0.5", 9100)
            page.answer("p3")
            val test = String(printer.awaitJob(), Charsets.ISO_8859_1)
            // Centred, double size, bold title.
            assertTrue(test.contains("\u001Ba\u0001\u001D!\u0011\u001BE\u0001TEST STAMPANTE"))
            // Lines end in CR LF, and the test page prints the target address and port.
            assertTrue(test.contains("127.0.0.5\r\nPorta: 9100"))
        }
        // The first part above 255 makes e1 invalid, and port 0 is rejected as
        // UNSUPPORTED_PROTOCOL. Nothing listens on 9101 once the fake printer has closed.
        page.bridge.print("e1", "127.0.0.256", 9100, "x")
        page.bridge.print("e2", "127.0.0.5", 0, "x")
        page.bridge.print("e3", "127.0.0.5", 9101, "x")
        assertEquals(LanErrors.INVALID_IP, page.answer("e1").getString("error"))
        assertEquals(LanErrors.UNSUPPORTED_PROTOCOL, page.answer("e2").getString("error"))
        assertEquals(LanErrors.CONNECTION_REFUSED, page.answer("e3").getString("error"))
    }

    @Test
    fun printerStatusIsOnlineOfflineOrUnknown() {
        val page = Page()
        FakeLanPrinter("127.0.0.5", 9100).use {
            page.bridge.getPrinterStatus("s1", "127.0.0.5", 9100)
            assertEquals("online", page.answer("s1").getString("status"))
        }
        page.bridge.getPrinterStatus("s2", "127.0.0.5", 9101)
        // A hostname instead of an IPv4 address gives unknown, not an error.
        page.bridge.getPrinterStatus("s3", "printer.local", 9100)
        assertEquals("offline", page.answer("s2").getString("status"))
        assertEquals("unknown", page.answer("s3").getString("status"))
    }

    @Test
    fun escPosCommandBytes() {
        assertArrayEquals(bytes(0x1B, 'p'.code, 0, 0x19, 0xFA), EscPosPrinter.openDrawer())
        // Each QR step is GS ( k followed by a two-byte little-endian length and then its function
        // bytes. The data step's length is 3 plus the data, so it is 5 for "AB".
        val k = bytes(0x1D, '('.code, 'k'.code)
        assertArrayEquals(
            k + bytes(4, 0, '1'.code, 'A'.code, '2'.code, 0) + k + bytes(3, 0, '1'.code, 'C'.code, 4) +
                k + bytes(3, 0, '1'.code, 'E'.code, '1'.code) + k + bytes(5, 0, '1'.code, 'P'.code, '0'.code) +
                "AB".toByteArray() + k + bytes(3, 0, '1'.code, 'Q'.code, '0'.code),
            EscPosPrinter.qrCode("AB", 4),
        )
        // A 16-dot-wide image takes 2 bytes per row, so 300 rows make 600 bytes. The header gives
        // the width in bytes as 2,0 and the height 300 (0x012C) as 0x2C,1, little-endian.
        val bitmap = ByteArray(2 * 300) { 0x55 }
        assertArrayEquals(
            bytes(0x1D, 'v'.code, '0'.code, 0, 2, 0, 0x2C, 1) + bitmap,
            EscPosPrinter.raster(bitmap, 16, 300),
        )
    }

    @Test
    fun addressesPortsAndErrorsAreChecked() {
        // Rejected: null, empty, three or five parts, letters, a part above 255, and a negative
        // part.
        val invalid = listOf(null, "", "1.2.3", "1.2.3.4.5", "a.b.c.d", "256.0.0.1", "-1.0.0.1").map {
            runCatching { requireValidIp(it) }.exceptionOrNull()
        }
        assertTrue(invalid.all { (it as LanException).code == LanErrors.INVALID_IP })
        // Valid input comes back trimmed.
        assertEquals("127.0.0.5", requireValidIp(" 127.0.0.5 "))
        listOf(0, 65536, -1).forEach {
            assertEquals(LanErrors.UNSUPPORTED_PROTOCOL, (runCatching { requireValidPort(it) }.exceptionOrNull() as LanException).code)
        }
        assertEquals(65535, requireValidPort(65535))

        // SocketTimeoutException and ConnectException are both IOExceptions yet get their own
        // codes, while a plain IOException reads as PRINTER_OFFLINE. A LanException keeps its own
        // code, and anything else becomes UNKNOWN_ERROR.
        assertEquals(LanErrors.CONNECTION_TIMEOUT, LanErrors.of(SocketTimeoutException()))
        assertEquals(LanErrors.CONNECTION_REFUSED, LanErrors.of(ConnectException()))
        assertEquals(LanErrors.PERMISSION_DENIED, LanErrors.of(SecurityException()))
        assertEquals(LanErrors.PRINTER_OFFLINE, LanErrors.of(IOException()))
        assertEquals(LanErrors.DEVICE_NOT_PAIRED, LanErrors.of(LanException(LanErrors.DEVICE_NOT_PAIRED)))
        assertEquals(LanErrors.UNKNOWN_ERROR, LanErrors.of(IllegalStateException()))
    }
}
