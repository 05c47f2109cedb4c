/*
 * Exposes LAN, Bluetooth and USB printer operations to JavaScript in a WebView through a callback
 * protocol rather than return values. Each interface method takes a callId from the page and runs
 * its work on a background coroutine. It then calls window.__lanPrinterResolve with that id and a
 * JSON string holding either the result or an error object. Scan discoveries and progress are
 * pushed separately through window.__lanPrinterEvent. dispose is meant to run when the bridge is
 * no longer needed, since it disconnects Bluetooth and then cancels the shared scope.
 */
package app.melberia.lan

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class WebViewPrinterBridge(private val context: Context, private val webView: WebView) {
    private val manager = LanPrinterManager(context)
    private val bluetooth = BluetoothPrinterManager(context)
    private val usb = UsbPrinterManager(context)
    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the scope or the other
     * calls still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun dispose() {
        // The disconnect runs inside the scope, and cancel waits for its completion, so it is not
        // interrupted. Any other calls still running are cancelled afterwards.
        scope.launch { bluetooth.disconnectAll() }.invokeOnCompletion { scope.cancel() }
    }

    /**
     * Interface methods and coroutines run off the WebView's thread, while evaluateJavascript has
     * to run on it, so every script call is posted.
     */
    private fun post(js: String) = webView.post { webView.evaluateJavascript(js, null) }
    private fun quote(s: String) = JSONObject.quote(s)
    /**
     * Both arguments go through JSONObject.quote to become JavaScript string literals, so a callId
     * of a"b arrives as "a\"b". The page receives the result as text and must parse it itself.
     */
    private fun resolve(callId: String, json: String) = post("window.__lanPrinterResolve(${quote(callId)}, ${quote(json)});")
    /**
     * Failures go through the same resolve callback, so the page tells them apart only by the
     * error key. The message is an empty string when the throwable has none.
     */
    private fun fail(callId: String, t: Throwable) = resolve(callId, JSONObject().put("error", LanErrors.of(t)).put("message", t.message ?: "").toString())

    private fun emit(event: String, json: String) = post("window.__lanPrinterEvent(${quote(event)}, ${quote(json)});")

    // Runs the block in the background and hands its result, or the error, back to the page under callId.
    private fun run(callId: String, block: suspend () -> String) {
        scope.launch {
            // Catching Throwable also catches coroutine cancellation, which is then reported to
            // the page through fail like any other error.
            try { resolve(callId, block()) } catch (t: Throwable) { fail(callId, t) }
        }
    }

    @JavascriptInterface
    fun getCapabilities(callId: String) {
        run(callId) {
            JSONObject()
                .put("lan", true)
                .put("bluetooth", bluetooth.isSupported())
                .put("usb", context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST))
                .put("platform", "android")
                .put("version", "1.4.0")
                .toString()
        }
    }

    @JavascriptInterface
    fun getNetwork(callId: String) {
        run(callId) { manager.network().toJson().toString() }
    }

    @JavascriptInterface
    fun scan(callId: String, optionsJson: String?) {
        // A null or malformed options string falls back to an empty object, so every option takes
        // its default.
        val opts = try { JSONObject(optionsJson ?: "{}") } catch (_: Throwable) { JSONObject() }
        val mdns = opts.optBoolean("mdns", true)
        val subnet = opts.optBoolean("subnet", true)
        // optInt turns non-numeric entries into 0, and the range filter drops them; for example
        // [9100, "x", 70000] becomes [9100]. Only a missing ports key falls back to DEFAULT, so an
        // empty array stays empty.
        val ports = opts.optJSONArray("ports")?.let { arr ->
            (0 until arr.length()).map { arr.optInt(it) }.filter { it in 1..65535 }
        } ?: PrintPorts.DEFAULT
        run(callId) {
            // onFound and onProgress fire events while the scan is still running, before this call
            // resolves.
            val (network, printers) = manager.scan(
                useMdns = mdns,
                useSubnet = subnet,
                ports = ports,
                onFound = { emit("printerFound", it.toJson().toString()) },
                onProgress = { emit("scanProgress", JSONObject().put("percent", it).toString()) }
            )
            val payload = JSONObject()
                .put("network", network.toJson())
                .put("printers", printers.toJsonArray())
                .toString()
            // The scanFinished event is posted before the payload, because resolve only runs after
            // the block returns.
            emit("scanFinished", JSONObject().put("count", printers.size).toString())
            payload
        }
    }

    @JavascriptInterface
    fun scanMdns(callId: String) {
        // Only subnet is switched off; mdns and ports keep their defaults.
        scan(callId, JSONObject().put("subnet", false).toString())
    }

    @JavascriptInterface
    fun scanSubnet(callId: String, optionsJson: String?) {
        val opts = try { JSONObject(optionsJson ?: "{}") } catch (_: Throwable) { JSONObject() }
        // put overwrites any mdns value the caller sent, while ports and other options pass
        // through to scan.
        scan(callId, opts.put("mdns", false).toString())
    }

    @JavascriptInterface
    fun stopScan(callId: String) {
        run(callId) {
            // This resolves only the stopScan callId. The scan that was running still completes
            // through its own callId.
            manager.stop()
            JSONObject().put("stopped", true).toString()
        }
    }

    @JavascriptInterface
    fun getPrinters(callId: String) {
        run(callId) {
            JSONObject().put("printers", manager.cachedPrinters().toJsonArray()).toString()
        }
    }

    @JavascriptInterface
    fun getBluetoothPrinters(callId: String) {
        run(callId) {
            JSONObject()
                .put("printers", bluetooth.pairedDevices())
                .put("enabled", bluetooth.isEnabled())
                .toString()
        }
    }

    @JavascriptInterface
    fun connectBluetooth(callId: String, address: String) {
        run(callId) {
            bluetooth.connect(address)
            JSONObject().put("connected", true).put("address", address).toString()
        }
    }

    @JavascriptInterface
    fun writeBluetoothChunk(callId: String, address: String, base64: String) {
        run(callId) {
            // Invalid Base64 makes decode throw, and run reports that to the page as an error.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            bluetooth.write(address, bytes)
            JSONObject().put("ok", true).toString()
        }
    }

    @JavascriptInterface
    fun disconnectBluetooth(callId: String, address: String) {
        run(callId) {
            bluetooth.disconnect(address)
            JSONObject().put("connected", false).toString()
        }
    }

    @JavascriptInterface
    fun testBluetooth(callId: String, address: String) {
        run(callId) {
            bluetooth.test(address)
            JSONObject().put("ok", true).toString()
        }
    }

    @JavascriptInterface
    fun printBluetooth(callId: String, address: String, text: String) {
        run(callId) {
            bluetooth.printText(address, text)
            JSONObject().put("ok", true).toString()
        }
    }

    @JavascriptInterface
    fun printBluetoothEscPos(callId: String, address: String, base64: String) {
        run(callId) {
            // Unlike writeBluetoothChunk, this passes the Base64 text to the manager without
            // decoding it.
            bluetooth.printBase64(address, base64)
            JSONObject().put("ok", true).toString()
        }
    }

    @JavascriptInterface
    fun getUsbPrinters(callId: String) {
        run(callId) {
            JSONObject().put("printers", usb.devices()).toString()
        }
    }

    @JavascriptInterface
    fun testUsb(callId: String, deviceId: Int) {
        run(callId) {
            usb.test(deviceId)
            JSONObject().put("ok", true).toString()
        }
    }

    @JavascriptInterface
    fun printUsb(callId: String, deviceId: Int, text: String) {
        run(callId) {
            usb.printText(deviceId, text)
            JSONObject().put("ok", true).toString()
        }
    }

    @JavascriptInterface
    fun printUsbEscPos(callId: String, deviceId: Int, base64: String) {
        run(callId) {
            // The Base64 text goes to the USB manager undecoded, as in the Bluetooth ESC/POS path.
            usb.printBase64(deviceId, base64)
            JSONObject().put("ok", true).toString()
        }
    }

    @JavascriptInterface
    fun testPrinter(callId: String, ip: String, port: Int) {
        run(callId) {
            manager.testPrint(ip, port)
            JSONObject().put("ok", true).toString()
        }
    }

    @JavascriptInterface
    fun print(callId: String, ip: String, port: Int, text: String) {
        run(callId) {
            manager.printText(ip, port, text)
            JSONObject().put("ok", true).toString()
        }
    }

    @JavascriptInterface
    fun printEscPos(callId: String, ip: String, port: Int, base64: String) {
        run(callId) {
            manager.printEscPosBase64(ip, port, base64)
            JSONObject().put("ok", true).toString()
        }
    }

    @JavascriptInterface
    fun getPrinterStatus(callId: String, ip: String, port: Int) {
        run(callId) {
            val status = manager.status(ip, port)
            // The status value from the manager is placed in the reply as it is returned.
            JSONObject().put("status", status).toString()
        }
    }
}
