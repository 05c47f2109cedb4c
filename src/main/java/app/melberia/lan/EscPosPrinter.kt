/*
 * Builds raw ESC/POS byte arrays for the caller to send. Fixed commands live in private arrays and
 * are written in order into a ByteArrayOutputStream, because modes such as alignment, size and
 * bold stay active until changed. fromText and testTicket give whole jobs from INIT to feed and
 * cut; qrCode and raster add neither.
 */
package app.melberia.lan

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builder di comandi ESC/POS.
 */
object EscPosPrinter {
  private const val ESC = 0x1b
  private const val GS = 0x1d
  private const val LF = 0x0a

  private val INIT = byteArrayOf(ESC.toByte(), '@'.code.toByte())
  private val BOLD_ON = byteArrayOf(ESC.toByte(), 'E'.code.toByte(), 1)
  private val BOLD_OFF = byteArrayOf(ESC.toByte(), 'E'.code.toByte(), 0)
  private val ALIGN_LEFT = byteArrayOf(ESC.toByte(), 'a'.code.toByte(), 0)
  private val ALIGN_CENTER = byteArrayOf(ESC.toByte(), 'a'.code.toByte(), 1)
  private val SIZE_DOUBLE = byteArrayOf(GS.toByte(), '!'.code.toByte(), 0x11)
  private val SIZE_NORMAL = byteArrayOf(GS.toByte(), '!'.code.toByte(), 0)
  private val CUT = byteArrayOf(GS.toByte(), 'V'.code.toByte(), 1) // taglio parziale
  private val DRAWER = byteArrayOf(ESC.toByte(), 'p'.code.toByte(), 0, 0x19, 0xFA.toByte()) // impulso sul pin 2

  private fun feed(lines: Int) = byteArrayOf(ESC.toByte(), 'd'.code.toByte(), lines.toByte()) // feed esplicito

  /** GS ( k pL pH seguito da [params]: [len] conta i byte dopo pH. */
  private fun gsK(len: Int, vararg params: Int) =
    byteArrayOf(GS.toByte(), '('.code.toByte(), 'k'.code.toByte(), (len % 256).toByte(), (len / 256).toByte()) +
      ByteArray(params.size) { params[it].toByte() }

  /**
   * Each copy is the text plus LF; zero or negative copies still print once, and one feed and cut
   * follow the last copy.
   */
  fun fromText(text: String, copies: Int = 1): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(INIT)
    repeat(copies.coerceAtLeast(1)) {
      // ISO-8859-1 mappa ogni carattere 0..255 su un solo byte, così i byte >127 restano invariati.
      out.write(text.replace("\n", "\r\n").toByteArray(Charsets.ISO_8859_1))
      out.write(LF)
    }
    out.write(feed(3))
    out.write(CUT)
    return out.toByteArray()
  }

  fun testTicket(ip: String, port: Int): ByteArray {
    // The time is taken when the ticket is built.
    val now = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY).format(Date())
    val out = ByteArrayOutputStream()
    out.write(INIT)
    out.write(ALIGN_CENTER); out.write(SIZE_DOUBLE); out.write(BOLD_ON)
    out.write("TEST STAMPANTE\r\n".toByteArray(Charsets.ISO_8859_1))
    // Bold and double size end right after the title, or they would apply to every later line.
    out.write(BOLD_OFF); out.write(SIZE_NORMAL)
    out.write("\r\nConnessione riuscita\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
    out.write(ALIGN_LEFT)
    out.write("$ip\r\n".toByteArray(Charsets.ISO_8859_1))
    out.write("Porta: $port\r\n".toByteArray(Charsets.ISO_8859_1))
    out.write("Data:  $now\r\n".toByteArray(Charsets.ISO_8859_1))
    out.write("-".repeat(32).toByteArray(Charsets.ISO_8859_1)); out.write(LF)
    out.write(ALIGN_CENTER)
    out.write("MelbeRia\r\n".toByteArray(Charsets.ISO_8859_1))
    out.write(ALIGN_LEFT)
    out.write(feed(3))
    out.write(CUT)
    return out.toByteArray()
  }

  @Throws(IOException::class)
  fun qrCode(data: String, size: Int = 6): ByteArray {
    val bytes = data.toByteArray(Charsets.ISO_8859_1)
    // Counts '1', 'P', '0' plus the data, as gsK expects; 10 data bytes give 13, sent as pL 13, pH
    // 0.
    val len = bytes.size + 3
    return ByteArrayOutputStream().apply {
      write(gsK(4, '1'.code, 'A'.code, '2'.code, 0)) // modello 2
      // Only the low byte of size is sent.
      write(gsK(3, '1'.code, 'C'.code, size)) // dimensione del modulo
      write(gsK(3, '1'.code, 'E'.code, '1'.code)) // correzione errori M
      write(gsK(len, '1'.code, 'P'.code, '0'.code)) // memorizza i dati
      write(bytes)
      // Printing comes last, since it prints the data already stored.
      write(gsK(3, '1'.code, 'Q'.code, '0'.code)) // stampa
    }.toByteArray()
  }

  @Throws(IOException::class)
  fun raster(bitmap: ByteArray, widthPx: Int, heightPx: Int): ByteArray {
    // Eight pixels per byte, truncated: 384 px gives 48; bitmap should hold widthBytes times
    // heightPx bytes.
    val widthBytes = widthPx / 8
    return ByteArrayOutputStream().apply {
      write(byteArrayOf(GS.toByte(), 'v'.code.toByte(), '0'.code.toByte()))
      write(0)
      // Width and height are split into low and high bytes; a height of 300 gives 44 and 1.
      write(byteArrayOf((widthBytes % 256).toByte(), (widthBytes / 256).toByte(), (heightPx % 256).toByte(), (heightPx / 256).toByte()))
      write(bitmap)
    }.toByteArray()
  }

  /**
   * Returns the shared DRAWER array, not a copy, so callers must not change it.
   */
  fun openDrawer(): ByteArray = DRAWER
}
