/*
 * Builds a WebView with JavaScript enabled and exposes a WebViewPrinterBridge to its pages under
 * the name LanPrinter. The bridge is attached before loadUrl, so the first page load can already
 * see it. On Android 12 and later it asks for the Bluetooth connect and scan permissions, then
 * loads the app URL.
 */
package app.melberia

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import app.melberia.lan.WebViewPrinterBridge

/** Hosts the web app in a WebView and hands it the printers through the "LanPrinter" bridge. */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var bridge: WebViewPrinterBridge

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        bridge = WebViewPrinterBridge(this, webView)
        webView.addJavascriptInterface(bridge, "LanPrinter")
        setContentView(webView)
        // The Bluetooth printers need the "nearby devices" permissions from Android 12 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // No permission result callback is overridden here. When BLUETOOTH_CONNECT is missing,
            // the bridge answers BLUETOOTH_PERMISSION_DENIED itself, as the tests show.
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), 1)
        }
        webView.loadUrl(getString(R.string.app_url))
    }

    override fun onDestroy() {
        // Bluetooth sessions end here: the tests destroy the activity and then wait for the
        // printer's socket to disconnect.
        bridge.dispose()
        webView.destroy()
        super.onDestroy()
    }
}
