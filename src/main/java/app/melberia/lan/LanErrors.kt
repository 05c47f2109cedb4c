/*
 * Maps failures to stable string codes and checks IP and port input; both checks throw
 * LanException, whose code of returns unchanged.
 */
package app.melberia.lan

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

/** Codici errore stabili. */
object LanErrors {
  const val NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE"
  const val CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT"
  const val CONNECTION_REFUSED = "CONNECTION_REFUSED"
  const val CONNECTION_FAILED = "CONNECTION_FAILED"
  const val CONNECTION_LOST = "CONNECTION_LOST"
  const val INVALID_IP = "INVALID_IP"
  const val PRINTER_OFFLINE = "PRINTER_OFFLINE"
  const val PAPER_ERROR = "PAPER_ERROR"
  const val PERMISSION_DENIED = "PERMISSION_DENIED"
  const val UNSUPPORTED_PROTOCOL = "UNSUPPORTED_PROTOCOL"
  const val PRINT_ABORTED = "PRINT_ABORTED"
  const val UNKNOWN_ERROR = "UNKNOWN_ERROR"
  const val USB_PERMISSION_DENIED = "USB_PERMISSION_DENIED"
  const val USB_DEVICE_NOT_FOUND = "USB_DEVICE_NOT_FOUND"
  const val INVALID_ADDRESS = "INVALID_ADDRESS"
  const val BLUETOOTH_DISABLED = "BLUETOOTH_DISABLED"
  const val DEVICE_NOT_PAIRED = "DEVICE_NOT_PAIRED"
  const val BLUETOOTH_PERMISSION_DENIED = "BLUETOOTH_PERMISSION_DENIED"

  /**
   * SocketTimeoutException and ConnectException are IOExceptions, so they are tested before the
   * generic IOException branch.
   */
  fun of(t: Throwable): String = when (t) {
    is LanException -> t.code
    is SocketTimeoutException -> CONNECTION_TIMEOUT
    is ConnectException -> CONNECTION_REFUSED
    is SecurityException -> PERMISSION_DENIED
    is IOException -> PRINTER_OFFLINE
    else -> UNKNOWN_ERROR
  }
}

/** Valida un IPv4 e, in caso di errore, lancia [LanException] con codice INVALID_IP. */
internal fun requireValidIp(ip: String?): String {
  val value = ip?.trim() ?: throw LanException(LanErrors.INVALID_IP)
  val parts = value.split(".")
  if (parts.size != 4 || parts.any { it.toIntOrNull()?.let { n -> n in 0..255 } != true }) {
    throw LanException(LanErrors.INVALID_IP)
  }
  return value
}

/** Valida una porta TCP (1..65535). */
@Throws(LanException::class)
internal fun requireValidPort(port: Int): Int {
  // Rejects 0 and 65536, using the UNSUPPORTED_PROTOCOL code.
  if (port !in 1..65535) throw LanException(LanErrors.UNSUPPORTED_PROTOCOL, "Porta non valida")
  return port
}
