/*
 * Manages Bluetooth Classic connections to paired printers and streams raw bytes to them. Callers
 * list bonded devices as JSON, then print text, Base64 data or a test page by MAC address. Each
 * send looks up a cached Session keyed by the uppercased MAC, and opens an RFCOMM socket on first
 * use or after the previous socket drops. One mutex guards the session map, while a mutex in each
 * session serializes its writes, which go out in small paced chunks on the IO dispatcher. Failures
 * surface as LanException codes, and a write that loses its connection is retried once on a fresh
 * socket.
 */
package app.melberia.lan

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.io.OutputStream
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("MissingPermission")
class BluetoothPrinterManager(private val context: Context) {
  /**
   * Wraps one open socket. writeMutex keeps concurrent writes to the same printer from
   * interleaving their bytes.
   */
  private class Session(val socket: BluetoothSocket) {
    val writeMutex = Mutex()

    fun isAlive(): Boolean = socket.isConnected

    val output: OutputStream
      get() = socket.outputStream
  }

  /**
   * Resolved from the system service on every access, so it is null wherever no Bluetooth manager
   * or adapter exists.
   */
  private val adapter: BluetoothAdapter?
    get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
  /**
   * Keys are uppercase MACs as returned by requireValidMac, so differently cased inputs share one
   * session.
   */
  private val sessions = LinkedHashMap<String, Session>()
  private val sessionsMutex = Mutex()

  fun isSupported(): Boolean = adapter != null

  /**
   * Any exception, including a missing permission, yields false instead of propagating.
   */
  fun isEnabled(): Boolean =
    runCatching {
      requireConnectPermission()
      adapter?.isEnabled == true
    }.getOrDefault(false)

  private fun requireConnectPermission() {
    // Below API 31 this runtime permission does not exist, so the check passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      throw LanException(LanErrors.BLUETOOTH_PERMISSION_DENIED, "Autorizza i dispositivi nelle vicinanze")
    }
  }

  /**
   * From API 31, cancelling discovery needs BLUETOOTH_SCAN. Without it the cancel is skipped
   * rather than failing the connection.
   */
  private fun canCancelDiscovery(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
      PackageManager.PERMISSION_GRANTED
  }

  /**
   * Throws through readyAdapter when permission is missing or Bluetooth is off. LE-only devices
   * are dropped because only RFCOMM sockets are used here, and entries sort by name, falling back
   * to the address.
   */
  fun pairedDevices(): JSONArray {
    val bluetoothAdapter = readyAdapter()
    val output = JSONArray()
    (bluetoothAdapter.bondedDevices ?: emptySet())
      .filter { it.type != BluetoothDevice.DEVICE_TYPE_LE }
      .sortedBy { it.name ?: it.address }
      .forEach { device -> output.put(deviceJson(device)) }
    return output
  }

  private fun deviceJson(device: BluetoothDevice): JSONObject {
    val name = device.name ?: device.address
    // For example, a device without the imaging class named "MyThermal58" lowercases to
    // "mythermal58", which contains "thermal", so it is flagged.
    val likelyPrinter =
      device.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING ||
        run {
          val normalized = name.lowercase(Locale.ROOT)
          PRINTER_NAME_HINTS.any { hint -> normalized.contains(hint) }
        }
    return JSONObject().apply {
      put("id", device.address)
      put("address", device.address)
      put("name", name)
      put("transport", "bluetooth")
      put("paired", device.bondState == BluetoothDevice.BOND_BONDED)
      // Carries the same value as "paired".
      put("bonded", device.bondState == BluetoothDevice.BOND_BONDED)
      put("likelyPrinter", likelyPrinter)
      put(
        "type",
        when (device.type) {
          BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
          BluetoothDevice.DEVICE_TYPE_LE -> "ble"
          BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
          else -> "unknown"
        },
      )
    }
  }

  suspend fun printText(address: String, text: String) {
    send(address, EscPosPrinter.fromText(text))
  }

  suspend fun printBase64(address: String, base64: String) {
    // Malformed Base64 throws IllegalArgumentException here, before any connection is attempted.
    send(address, Base64.decode(base64, Base64.DEFAULT))
  }

  suspend fun test(address: String) {
    send(address, EscPosPrinter.fromText("TEST STAMPANTE BLUETOOTH\n\nConnessione riuscita\nMelbeRia"))
  }

  /**
   * Opens or reuses the session ahead of printing, so the first print does not wait for the
   * connection.
   */
  suspend fun connect(address: String) {
    getOrCreateSession(requireValidMac(address))
  }

  /** Se la scrittura fallisce chiude la sessione e, salvo errori diversi da CONNECTION_LOST, riprova una volta. */
  suspend fun write(address: String, bytes: ByteArray) {
    val mac = requireValidMac(address)
    try {
      // Errors from opening the session are caught here as well as errors from writing.
      writeChunked(getOrCreateSession(mac), bytes)
    } catch (first: Throwable) {
      closeSession(mac)
      // writeChunked wraps every I/O error as CONNECTION_LOST, so a failed write gets one retry.
      // Session errors such as DEVICE_NOT_PAIRED or CONNECTION_FAILED are rethrown at once. A
      // failure on the retry propagates unchanged.
      if (first is LanException && first.code != LanErrors.CONNECTION_LOST) throw first
      writeChunked(getOrCreateSession(mac), bytes)
    }
  }

  suspend fun disconnect(address: String? = null) {
    if (address == null) {
      disconnectAll()
    } else {
      closeSession(requireValidMac(address))
    }
  }

  suspend fun disconnectAll() {
    // Close errors are ignored, so every socket gets a close attempt and the map is always
    // cleared.
    sessionsMutex.withLock {
      sessions.values.forEach { connected ->
        runCatching { connected.socket.close() }
      }
      sessions.clear()
    }
  }

  private suspend fun send(address: String, bytes: ByteArray) {
    write(address, bytes)
  }

  private suspend fun closeSession(address: String) {
    sessionsMutex.withLock {
      sessions.remove(address)?.let { connected ->
        runCatching { connected.socket.close() }
      }
    }
  }

  /**
   * The map lock is held across the blocking connect, so opening one printer delays session
   * lookups for every other address.
   */
  private suspend fun getOrCreateSession(address: String): Session =
    sessionsMutex.withLock {
      sessions[address]?.let { connected ->
        if (connected.isAlive()) return connected
        runCatching { connected.socket.close() }
        sessions.remove(address)
      }
      val bluetoothAdapter = readyAdapter()
      // An active discovery scan slows down connection attempts.
      if (canCancelDiscovery()) {
        bluetoothAdapter.cancelDiscovery()
      }
      val device =
        (bluetoothAdapter.bondedDevices ?: emptySet()).firstOrNull {
          it.address.equals(address, ignoreCase = true)
        } ?: throw LanException(
          LanErrors.DEVICE_NOT_PAIRED,
          "Associa prima la stampante dalle impostazioni Bluetooth",
        )
      val socket = connectSocket(device)
      val session = Session(socket)
      sessions[address] = session
      session
    }

  private suspend fun connectSocket(device: BluetoothDevice): BluetoothSocket =
    withContext(Dispatchers.IO) {
      var lastError: Throwable? = null
      // The secure SPP socket is tried before the insecure one. A failed attempt records its error
      // and closes the candidate.
      val factories = listOf<() -> BluetoothSocket>(
        { device.createRfcommSocketToServiceRecord(SPP_UUID) },
        { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
      )
      factories.forEach { factory ->
        val candidate = runCatching { factory() }.getOrElse {
          lastError = it
          return@forEach
        }
        runCatching {
          candidate.connect()
          // Returns the first socket that connects from withContext, skipping any remaining
          // factories.
          return@withContext candidate
        }.onFailure {
          lastError = it
          runCatching { candidate.close() }
        }
      }
      // Ultimo tentativo con il metodo nascosto createRfcommSocket sul canale 1
      val socket =
        runCatching {
          val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
          method.invoke(device, 1) as BluetoothSocket
        }.getOrElse { error ->
          throw LanException(LanErrors.CONNECTION_FAILED, lastError?.message ?: error.message)
        }
      runCatching { socket.connect() }
        .getOrElse { error ->
          runCatching { socket.close() }
          throw LanException(LanErrors.CONNECTION_FAILED, lastError?.message ?: error.message)
        }
      socket
    }

  /**
   * For example, 500 bytes go out as 240, 240 and 20 bytes, with a 24 ms pause between chunks and
   * 180 ms after the last. The session's write lock is held for the whole sequence.
   */
  private suspend fun writeChunked(session: Session, bytes: ByteArray) {
    withContext(Dispatchers.IO) {
      session.writeMutex.withLock {
        // Checked before writing so a dropped socket triggers the reconnect path in write.
        if (!session.isAlive()) throw LanException(LanErrors.CONNECTION_LOST, "Connessione Bluetooth chiusa")
        try {
          var offset = 0
          while (offset < bytes.size) {
            val end = min(offset + CHUNK_SIZE, bytes.size)
            session.output.write(bytes, offset, end - offset)
            session.output.flush()
            offset = end
            if (offset < bytes.size) Thread.sleep(CHUNK_PAUSE_MS)
          }
          Thread.sleep(FLUSH_PAUSE_MS)
        } catch (error: Throwable) {
          throw LanException(LanErrors.CONNECTION_LOST, error.message)
        }
      }
    }
  }

  /**
   * Checks run in order: permission, then adapter presence, then enabled state.
   */
  private fun readyAdapter(): BluetoothAdapter {
    requireConnectPermission()
    val bluetoothAdapter = adapter ?: throw LanException(LanErrors.UNSUPPORTED_PROTOCOL, "Bluetooth non disponibile")
    if (!bluetoothAdapter.isEnabled) throw LanException(LanErrors.BLUETOOTH_DISABLED, "Bluetooth disattivato")
    return bluetoothAdapter
  }

  companion object {
    /** Serial Port Profile standard usato dalle stampanti ESC/POS. */
    internal val SPP_UUID: UUID =
      UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Chunk size and pauses pace the output sent to the printer.
     */
    private const val CHUNK_SIZE = 240
    private const val CHUNK_PAUSE_MS = 24L
    private const val FLUSH_PAUSE_MS = 180L

    /**
     * Matched as substrings of the lowercased device name.
     */
    private val PRINTER_NAME_HINTS = listOf(
      "print",
      "pos",
      "receipt",
      "thermal",
      "epson",
      "star",
      "bixolon",
      "rongta",
      "xprinter",
      "sunmi",
      "imin",
      "gprinter",
    )
  }
}

/** Valida un indirizzo MAC Bluetooth. */
internal fun requireValidMac(address: String?): String {
  // For example, " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF". Null input, dash separators or
  // a wrong length throw INVALID_ADDRESS.
  val mac = address?.trim()?.uppercase() ?: throw LanException(LanErrors.INVALID_ADDRESS)
  if (!Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(mac)) {
    throw LanException(LanErrors.INVALID_ADDRESS)
  }
  return mac
}
