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
  private val BOLD_ON = byteArrayOf()
  private val BOLD_OFF = byteArrayOf()
  private val ALIGN_LEFT = byteArrayOf()
  private val ALIGN_CENTER = byteArrayOf()
  private val SIZE_DOUBLE = byteArrayOf()
  private val SIZE_NORMAL = byteArrayOf()
  private val CUT = byteArrayOf()
  private val DRAWER = byteArrayOf()

  private fun feed(lines: Int) = byteArrayOf(ESC.toByte(), 'd'.code.toByte(), lines.toByte()) // feed esplicito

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
    val now = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY).format(Date())
    val out = ByteArrayOutputStream()
    out.write(INIT)
    out.write(ALIGN_CENTER); out.write(SIZE_DOUBLE); out.write(BOLD_ON)
    out.write("TEST STAMPANTE\r\n".toByteArray(Charsets.ISO_8859_1))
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
    val len = bytes.size + 3
    return ByteArrayOutputStream().apply {
      write(byteArrayOf())
      write(byteArrayOf())
      write(byteArrayOf())
      write(byteArrayOf())
      write(bytes)
      write(byteArrayOf())
    }.toByteArray()
  }

  @Throws(IOException::class)
  fun raster(bitmap: ByteArray, widthPx: Int, heightPx: Int): ByteArray {
    val widthBytes = widthPx / 8
    return ByteArrayOutputStream().apply {
      write(byteArrayOf())
      write(byteArrayOf())
      write(byteArrayOf())
      write(bitmap)
    }.toByteArray()
  }

  fun openDrawer(): ByteArray = DRAWER
}
