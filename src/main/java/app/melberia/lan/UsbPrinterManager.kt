package app.melberia.lan

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

class UsbPrinterManager(private val context: Context) {
    companion object {
        /**
         * Private broadcast action. It serves both as the PendingIntent action and as the receiver
         * filter in ensurePermission, so requestPermission results reach only that receiver.
         */
        private const val ACTION_USB_PERMISSION = "app.melberia.USB_PERMISSION"
        /**
         * Timeout in milliseconds for each bulkTransfer chunk. A chunk that sends nothing within
         * this time makes send throw.
         */
        private const val USB_TIMEOUT_MS = 5_000
    }

    /**
     * Held while the receiver is registered, permission is requested and the answer is awaited, so
     * concurrent requests never share one receiver or result.
     */
    private val permissionMutex = Mutex()
    /**
     * Held for a whole send, so chunks from different jobs are never interleaved.
     */
    private val writeMutex = Mutex()

    /**
     * Looked up again on each call. A context without a UsbManager becomes a LanException for
     * callers.
     */
    private fun usbManager(): UsbManager =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: throw LanException(LanErrors.UNSUPPORTED_PROTOCOL, "USB Host non disponibile")

    /**
     * Lists attached devices that findPrinterEndpoint accepts, sorted by deviceName so the order
     * is stable. An empty array means no printable device is attached.
     */
    fun devices(): JSONArray {
        val output = JSONArray()
        val manager = usbManager()
        manager.deviceList.values
            .filter { findPrinterEndpoint(it) != null }
            .sortedBy { it.deviceName }
            .forEach { device ->
                val item = JSONObject()
                // id and deviceId hold the same value, and printText, printBase64 and test take
                // that value back.
                item.put("id", device.deviceId)
                item.put("deviceId", device.deviceId)
                item.put("deviceName", device.deviceName)
                item.put("name", device.productName ?: "Stampante USB")
                item.put("productName", device.productName ?: "Stampante USB")
                item.put("manufacturer", device.manufacturerName ?: "")
                // manufacturer falls back to an empty string, but manufacturerName falls back to
                // JSON null, so callers can tell a missing name apart from an empty one.
                item.put("manufacturerName", device.manufacturerName ?: JSONObject.NULL)
                item.put("vendorId", device.vendorId)
                item.put("productId", device.productId)
                item.put("transport", "usb")
                // Only reports whether permission is already granted. Permission is requested
                // later, during send.
                item.put("hasPermission", manager.hasPermission(device))
                item.put("printCapable", true)
                output.put(item)
            }
        return output
    }

    suspend fun printText(deviceId: Int, text: String) {
        val bytes = EscPosPrinter.fromText(text)
        send(deviceId, bytes)
    }

    suspend fun printBase64(deviceId: Int, base64: String) {
        // Malformed Base64 throws IllegalArgumentException before any USB work starts.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        send(deviceId, bytes)
    }

    suspend fun test(deviceId: Int) {
        send(deviceId, EscPosPrinter.fromText("TEST STAMPANTE USB\n\nConnessione riuscita\nMelbeRia"))
    }

    private fun findDevice(deviceId: Int): UsbDevice =
        usbManager().deviceList.values.find { it.deviceId == deviceId }
            ?: throw LanException(LanErrors.USB_DEVICE_NOT_FOUND, "Stampante USB non collegata")

    // Prefers a bulk OUT endpoint on a printer-class interface, else the first vendor-specific one.
    private fun findPrinterEndpoint(device: UsbDevice): Target? {
        // Holds the first vendor-specific match, which is returned only if no printer-class
        // interface has one. For example, if interface 0 is vendor-specific and interface 1 is
        // printer-class, interface 1 wins.
        var fallback: Target? = null
        for (interfaceIndex in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(interfaceIndex)
            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                // Only host-to-device bulk endpoints qualify. IN endpoints and interrupt endpoints
                // are skipped.
                if (endpoint.direction != UsbConstants.USB_DIR_OUT || endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                val target = Target(usbInterface, endpoint)
                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return target
                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && fallback == null) fallback = target
            }
        }
        return fallback
    }

    /**
     * Steps run in this order: find the device, get permission, pick the endpoint, open, claim,
     * and write in chunks. The finally block releases and closes the connection even when a write
     * throws.
     */
    private suspend fun send(deviceId: Int, bytes: ByteArray) {
        writeMutex.withLock {
            withContext(Dispatchers.IO) {
                val manager = usbManager()
                val device = findDevice(deviceId)
                // This may suspend for up to 20 s waiting for the user while writeMutex is held,
                // so other sends wait as well.
                if (!ensurePermission(device)) throw LanException(LanErrors.USB_PERMISSION_DENIED, "Permesso USB non concesso")
                val target = findPrinterEndpoint(device)
                    ?: throw LanException(LanErrors.UNSUPPORTED_PROTOCOL, "Nessun canale di stampa USB")
                val connection = manager.openDevice(device)
                    ?: throw LanException(LanErrors.PRINTER_OFFLINE, "Impossibile aprire la stampante USB")
                try {
                    // force set to true detaches any kernel driver bound to the interface, so this
                    // app can claim it.
                    if (!connection.claimInterface(target.intf, true)) {
                        throw LanException(LanErrors.CONNECTION_REFUSED, "Interfaccia USB occupata")
                    }
                    var offset = 0
                    // For example, 40,000 bytes are sent as 16,384, then 16,384, then 7,232.
                    val chunkSize = 16 * 1024
                    while (offset < bytes.size) {
                        val size = minOf(chunkSize, bytes.size - offset)
                        val slice = bytes.copyOfRange(offset, offset + size)
                        val result = connection.bulkTransfer(target.endpoint, slice, slice.size, USB_TIMEOUT_MS)
                        // A short positive result advances offset only by the bytes actually sent,
                        // so the remainder goes in the next slice. A result of zero or less aborts
                        // the job.
                        if (result <= 0) throw LanException(LanErrors.CONNECTION_TIMEOUT, "Scrittura USB non riuscita")
                        offset += result
                    }
                } finally {
                    // runCatching ensures close still runs if releaseInterface throws.
                    runCatching { connection.releaseInterface(target.intf) }
                    connection.close()
                }
            }
        }
    }

    private suspend fun ensurePermission(device: UsbDevice): Boolean {
        return permissionMutex.withLock {
            val manager = usbManager()
            // This return exits ensurePermission with true and releases the lock.
            if (manager.hasPermission(device)) return true
            val result = CompletableDeferred<Boolean>()
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    if (intent == null || intent.action != ACTION_USB_PERMISSION) return
                    val eventDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION") intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    }
                    // Matches on deviceId and ignores repeated broadcasts, because results for
                    // other devices arrive with the same action.
                    if (eventDevice?.deviceId == device.deviceId && !result.isCompleted) {
                        result.complete(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    }
                }
            }
            val filter = IntentFilter(ACTION_USB_PERMISSION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13, a receiver must state whether it is exported. Not exported
                // limits it to broadcasts from this app.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            try {
                // setPackage makes the intent explicit. FLAG_MUTABLE on Android 12 and later lets
                // UsbManager add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
                val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // Using deviceId as the request code keeps the PendingIntents of different devices
                // distinct.
                val pendingIntent = PendingIntent.getBroadcast(context, device.deviceId, intent, flags)
                manager.requestPermission(device, pendingIntent)
                // If no answer arrives within 20 s, the result is treated as denied.
                withTimeoutOrNull(20_000) { result.await() } ?: false
            } finally {
                // runCatching keeps an unregister failure from replacing the result or the pending
                // exception.
                runCatching { context.unregisterReceiver(receiver) }
            }
        }
    }

    /**
     * The interface to claim paired with the endpoint to write to.
     */
    private data class Target(val intf: UsbInterface, val endpoint: UsbEndpoint)
}
