/*
 * Robolectric tests drive the bridge through a Page helper: each bridge call takes a request id,
 * and the answer is read back by that id. Bluetooth cases pair shadow devices and read what
 * reached the shadow RFCOMM socket. USB cases register shadow UsbDevices and capture bulk
 * transfers through RecordingUsbConnection. Each test sets its own permissions, adapter state and
 * devices before or while it uses the Page.
 */
package app.melberia

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import android.util.Base64
import app.melberia.lan.EscPosPrinter
import app.melberia.lan.LanErrors
import app.melberia.lan.LanException
import app.melberia.lan.requireValidMac
import java.io.PipedOutputStream
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Keeps each bulk transfer that a USB connection makes, with its endpoint's address. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
    /**
     * Records the transfer instead of sending it and reports every byte as written, so each
     * transfer looks fully successful to the code under test. copyOf(length) keeps only the part
     * of the buffer meant for this transfer.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        synchronized(transfers) { transfers += endpoint.address to buffer.copyOf(length) }
        return length
    }

    companion object {
        /**
         * Static, so it is shared by every connection and every test; a test must clear it before
         * use. Access is locked on the list itself because recording may happen off the test
         * thread.
         */
        val transfers = mutableListOf<Pair<Int, ByteArray>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbConnection::class])
class BluetoothUsbTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun pair(vararg devices: BluetoothDevice) = shadowOf(adapter).setBondedDevices(devices.toSet())

    /**
     * The defaults give a bonded classic device with class 0x0680, which the first test lists as a
     * likely printer.
     */
    private fun device(mac: String, name: String, deviceClass: Int = 0x0680, type: Int = BluetoothDevice.DEVICE_TYPE_CLASSIC) =
        adapter.getRemoteDevice(mac).also {
            shadowOf(it).setName(name); shadowOf(it).setBluetoothClass(BluetoothClass(deviceClass))
            shadowOf(it).setType(type); shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }

    private fun readyPrinter(): BluetoothDevice {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // The MAC is stored in upper case. Callers may pass it in lower case, because
        // requireValidMac upper-cases it, as macAddressesAreSixHexPairs shows.
        return device("00:11:22:AA:BB:CC", "TM-P20").also { pair(it) }
    }

    /** What the printer's Bluetooth socket has received so far. */
    private fun received(device: BluetoothDevice): ByteArray {
        // The tests rely on the shadow giving back the bridge's socket whatever UUID is asked for;
        // later tests ask with random ones. Reading drains the sink, so each call returns only the
        // bytes sent since the previous call.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        return ByteArray(sink.available()).also { sink.read(it) }
    }

    /**
     * Only the id, class and endpoints change between tests; alternate setting, subclass and
     * protocol stay 0.
     */
    private fun usbInterface(id: Int, interfaceClass: Int, vararg endpoints: UsbEndpoint) =
        UsbInterface(id, 0, "if$id", interfaceClass, 0, 0).apply { setEndpoints(arrayOf<Parcelable>(*endpoints)) }

    /**
     * By the USB standard, an endpoint address with bit 7 set, such as 0x81, is IN. Without it, as
     * with 0x01 or 0x02, it is OUT. The USB tests depend on that direction.
     */
    private fun bulk(address: Int) = UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)

    /**
     * Every device shares the same descriptor fields and one configuration. Devices differ only in
     * name and interfaces, and the name is what the USB answer reports as deviceName.
     */
    private fun usbDevice(name: String, vararg interfaces: UsbInterface): UsbDevice {
        val config = UsbConfiguration(1, "c", 0, 50).apply { setInterfaces(arrayOf<Parcelable>(*interfaces)) }
        return UsbDevice.Builder(name, 0x04B8, 0x0202, 0, 0, 0, "Epson", "TM-T20", "1.0", arrayOf(config), null,
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = ""
        })
    }

    /**
     * A getter, so each use looks up the shadow of the application's current UsbManager.
     */
    private val usb get() = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)

    @Test
    fun bluetoothPrintersArePairedClassicDevicesByName() {
        val page = Page()
        // BLUETOOTH_CONNECT is not granted yet, so the answer carries only an error code.
        page.bridge.getBluetoothPrinters("l1")
        assertEquals(LanErrors.BLUETOOTH_PERMISSION_DENIED, page.answer("l1").getString("error"))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(false)
        page.bridge.getBluetoothPrinters("l2")
        assertEquals(LanErrors.BLUETOOTH_DISABLED, page.answer("l2").getString("error"))

        shadowOf(adapter).setEnabled(true)
        // Four bonded devices, added out of order. The LE-only Band is left out, and the rest come
        // back sorted by name. The class given to Headset marks it as not a likely printer, but it
        // is still listed.
        pair(device("00:00:00:00:00:03", "Zeta POS", deviceClass = 0x1F00), device("00:00:00:00:00:01", "Alpha"),
            device("00:00:00:00:00:02", "Headset", deviceClass = 0x0404),
            device("00:00:00:00:00:04", "Band", type = BluetoothDevice.DEVICE_TYPE_LE))
        page.bridge.getBluetoothPrinters("l3")
        val answer = page.answer("l3")
        assertTrue(answer.getBoolean("enabled"))
        val printers = answer.getJSONArray("printers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(listOf("Alpha", "Headset", "Zeta POS"), printers.map { it.getString("name") })
        assertEquals(listOf(true, false, true), printers.map { it.getBoolean("likelyPrinter") })
    }

    @Test
    fun bluetoothSessionWritesChunksToTheSocket() {
        val printer = readyPrinter()
        val page = Page()
        // A lower-case MAC on connect and an upper-case one on disconnect reach the same session.
        page.bridge.connectBluetooth("c1", "00:11:22:aa:bb:cc")
        assertTrue(page.answer("c1").getBoolean("connected"))
        // Chunks travel Base64-encoded with NO_WRAP, so the string the page sends has no line
        // breaks.
        page.bridge.writeBluetoothChunk("w1", "00:11:22:aa:bb:cc", Base64.encodeToString("Hello".toByteArray(), Base64.NO_WRAP))
        assertTrue(page.answer("w1").getBoolean("ok"))
        assertEquals("Hello", String(received(printer)))
        page.bridge.disconnectBluetooth("d1", "00:11:22:AA:BB:CC")
        assertFalse(page.answer("d1").getBoolean("connected"))

        // Five pairs fail the format check. Six valid pairs that differ from the bonded printer
        // only in the last byte fail the paired check.
        page.bridge.connectBluetooth("c2", "00:11:22:AA:BB")
        page.bridge.connectBluetooth("c3", "00:11:22:AA:BB:CD")
        assertEquals(LanErrors.INVALID_ADDRESS, page.answer("c2").getString("error"))
        assertEquals(LanErrors.DEVICE_NOT_PAIRED, page.answer("c3").getString("error"))
    }

    @Test
    fun bluetoothPrintingSendsWhatTheBuilderMakes() {
        val printer = readyPrinter()
        val page = Page()
        // Each answer is awaited before the socket is read, so the whole job has been written by
        // then.
        page.bridge.printBluetooth("p1", "00:11:22:AA:BB:CC", "Totale 3,40")
        page.answer("p1")
        assertArrayEquals(EscPosPrinter.fromText("Totale 3,40"), received(printer))
        // Raw ESC/POS bytes arrive on the socket unchanged.
        page.bridge.printBluetoothEscPos("p2", "00:11:22:AA:BB:CC", Base64.encodeToString(EscPosPrinter.openDrawer(), Base64.NO_WRAP))
        page.answer("p2")
        assertArrayEquals(EscPosPrinter.openDrawer(), received(printer))
        page.bridge.testBluetooth("p3", "00:11:22:AA:BB:CC")
        assertTrue(page.answer("p3").getBoolean("ok"))
        // Decoding as ISO-8859-1 maps each byte to one char, so the title text can be searched
        // for.
        assertTrue(String(received(printer), Charsets.ISO_8859_1).contains("TEST STAMPANTE BLUETOOTH"))

        // Closing the app closes its Bluetooth sessions.
        page.controller.destroy()
        val socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID())
        // The socket is polled for up to five seconds rather than checked once, since closing may
        // finish after destroy returns.
        val deadline = System.currentTimeMillis() + 5_000
        while (socket.isConnected) { assertTrue(System.currentTimeMillis() < deadline); Thread.sleep(10) }
    }

    @Test
    fun aLostBluetoothConnectionIsRetriedOnce() {
        val printer = readyPrinter()
        val page = Page()
        page.bridge.connectBluetooth("c1", "00:11:22:AA:BB:CC")
        page.answer("c1")
        // The link breaks: the write fails, and the retry opens a new socket.
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(PipedOutputStream())
        page.bridge.writeBluetoothChunk("w1", "00:11:22:AA:BB:CC", "SGk=")
        assertTrue(page.answer("w1").getBoolean("ok"))
    }

    @Test
    fun macAddressesAreSixHexPairs() {
        // Surrounding spaces are trimmed and the hex digits are upper-cased.
        assertEquals("00:11:22:AA:BB:CC", requireValidMac(" 00:11:22:aa:bb:cc "))
        // Rejected: null, empty, five or seven pairs, dashes as separators, a non-hex digit, and a
        // single-digit pair.
        listOf(null, "", "00:11:22:AA:BB", "00:11:22:AA:BB:CC:DD", "00-11-22-AA-BB-CC", "00:11:22:AA:BB:CG", "0:11:22:AA:BB:CC").forEach {
            assertEquals(LanErrors.INVALID_ADDRESS, (runCatching { requireValidMac(it) }.exceptionOrNull() as LanException).code)
        }
    }

    @Test
    fun usbPrintersHaveABulkOutOnAPrinterOrVendorInterface() {
        // The printer-class device has an IN and an OUT endpoint, and the vendor-class device only
        // an OUT. The mass-storage device has an OUT on an excluded class. The boolean says
        // whether the app already holds permission.
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", usbInterface(0, UsbConstants.USB_CLASS_PRINTER, bulk(0x81), bulk(0x01))), true)
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, bulk(0x02))), false)
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", usbInterface(0, UsbConstants.USB_CLASS_MASS_STORAGE, bulk(0x01))), true)
        val page = Page()
        page.bridge.getUsbPrinters("u1")
        val printers = page.answer("u1").getJSONArray("printers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Mass storage is left out despite its OUT endpoint. Device 002 comes before 003 even
        // though it was added second.
        assertEquals(listOf("/dev/bus/usb/001/002", "/dev/bus/usb/001/003"), printers.map { it.getString("deviceName") })
        assertEquals(listOf(false, true), printers.map { it.getBoolean("hasPermission") })
    }

    @Test
    fun usbPrintingGoesOutIn16KiBBulkTransfersOnThePrinterInterface() {
        // The list is static, so anything left by earlier tests is cleared first.
        RecordingUsbConnection.transfers.clear()
        // The vendor interface comes first and has its own OUT endpoint at 0x02. Seeing only 0x01
        // recorded therefore shows the printer-class interface is chosen over it.
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, bulk(0x02)),
            usbInterface(1, UsbConstants.USB_CLASS_PRINTER, bulk(0x01))), true)
        val page = Page()
        val deviceId = (app.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values.single().deviceId
        // A repeating byte pattern, so chunks put in the wrong order or cut at the wrong place
        // would fail the comparison below.
        val job = ByteArray(40_000) { (it % 251).toByte() }
        page.bridge.printUsbEscPos("u1", deviceId, Base64.encodeToString(job, Base64.NO_WRAP))
        assertTrue(page.answer("u1").getBoolean("ok"))
        page.bridge.printUsb("u2", deviceId, "Totale")
        page.answer("u2")
        page.bridge.testUsb("u3", deviceId)
        page.answer("u3")
        val transfers = synchronized(RecordingUsbConnection.transfers) { RecordingUsbConnection.transfers.toList() }
        assertEquals(setOf(0x01), transfers.map { it.first }.toSet())
        // 40 000 = 16 384 + 16 384 + 7 232: two full 16 KiB chunks and the remainder.
        assertEquals(listOf(16_384, 16_384, 7_232), transfers.take(3).map { it.second.size })
        // Joined in order, the three chunks give back the whole job.
        assertArrayEquals(job, transfers.take(3).map { it.second }.reduce(ByteArray::plus))
        // The text print and the test page are one transfer each, at indexes 3 and 4.
        assertArrayEquals(EscPosPrinter.fromText("Totale"), transfers[3].second)
        assertTrue(String(transfers[4].second, Charsets.ISO_8859_1).contains("TEST STAMPANTE USB"))

        // An id that no attached device has.
        page.bridge.printUsb("u4", deviceId + 99, "x")
        assertEquals(LanErrors.USB_DEVICE_NOT_FOUND, page.answer("u4").getString("error"))
    }

    @Test
    fun usbPrintingAsksForPermissionAndStopsWhenRefused() {
        val device = usbDevice("/dev/bus/usb/001/003", usbInterface(0, UsbConstants.USB_CLASS_PRINTER, bulk(0x01)))
        // Added without permission, so printing has to ask the system first.
        usb.addOrUpdateUsbDevice(device, false)
        val page = Page()
        page.bridge.printUsb("u1", device.deviceId, "x")
        // The system answers the permission request: no.
        val deadline = System.currentTimeMillis() + 5_000
        // Waits until the bridge has registered its receiver for the permission result; a
        // broadcast sent earlier would reach no receiver.
        while (shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("app.melberia.USB_PERMISSION") }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
        // setPackage keeps the broadcast within the app, and the extras carry the device and the
        // refusal.
        app.sendBroadcast(Intent("app.melberia.USB_PERMISSION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        assertEquals(LanErrors.USB_PERMISSION_DENIED, page.answer("u1").getString("error"))
    }
}
