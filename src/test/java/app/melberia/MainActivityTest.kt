/*
 * Robolectric tests that start MainActivity through Page and check what its web page would see:
 * the theme and the first loaded URL at start, the capabilities answer and the network answer.
 * Each test builds its own Page, calls a bridge method with a call id, then reads the answer that
 * Page collected for that id. Loopback fakes the connectivity state before the network call, and
 * the network test then clears the active network info to get the disconnected answer.
 */
package app.melberia

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsTheWebAppWithTheBridgeAndTheTheme() {
        val page = Page()
        assertEquals(R.style.Theme_MelbeRia, page.activity.themeResId)
        // The theme came from the packaged resources: its parent has no action bar.
        val attrs = page.activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowNoTitle))
        // The default is false, so the test fails if the theme leaves the attribute unset.
        assertTrue(attrs.getBoolean(0, false))
        // The shadow records the URL passed to loadUrl, so this checks what the activity asked the
        // WebView to load.
        assertEquals("http://localhost:8080/", shadowOf(page.webView).lastLoadedUrl)
        assertTrue(page.webView.settings.javaScriptEnabled)
        assertNotNull(page.bridge)
        // Only this test tears the activity down through its lifecycle.
        page.controller.destroy()
    }

    @Test
    fun capabilitiesReportLanBluetoothAndUsbHost() {
        val page = Page()
        // Set before the bridge call so that the answer reflects a device with USB host support.
        shadowOf(page.activity.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        // The id c1 is what answer matches against the first argument of each evaluated script.
        page.bridge.getCapabilities("c1")
        val caps = page.answer("c1")
        assertTrue(caps.getBoolean("lan"))
        assertTrue(caps.getBoolean("bluetooth"))
        assertTrue(caps.getBoolean("usb"))
        assertEquals("android", caps.getString("platform"))
    }

    @Test
    fun networkReportsTheActiveIpv4SubnetOrNone() {
        val page = Page()
        Loopback.activate(page.activity)
        page.bridge.getNetwork("n1")
        val net = page.answer("n1")
        assertTrue(net.getBoolean("connected"))
        assertEquals("wifi", net.getString("transport"))
        assertEquals("127.0.0.1", net.getString("ip"))
        assertEquals(24, net.getInt("prefixLength"))

        val cm = page.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network info stands for no connection, so the answer must say connected is
        // false and transport is none.
        shadowOf(cm).setActiveNetworkInfo(null)
        page.bridge.getNetwork("n2")
        val none = page.answer("n2")
        assertFalse(none.getBoolean("connected"))
        assertEquals("none", none.getString("transport"))
    }
}

/** Makes 127.0.0.1/24 the active Wi-Fi network, so that a subnet sweep stays on loopback. */
object Loopback {
    fun activate(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The arguments are the detailed state, Wi-Fi type, subtype 0, available true and state
        // connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The link properties are keyed on the network that the previous line made active, so they
        // must be set after it.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.1/24")) })
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    }
}
