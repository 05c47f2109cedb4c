/*
 * Test helper that drives MainActivity the way its web page would: it builds the activity, finds
 * its WebView and the bridge on it, and keeps every script the bridge evaluates as a JSON array of
 * that script's call arguments. Both answer and events call drain first, which runs main looper
 * tasks one by one and parses each new script. answer then keeps polling until a deadline for the
 * array whose first element is the call id.
 */
package app.melberia

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import app.melberia.lan.WebViewPrinterBridge
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the web page: starts MainActivity, calls the bridge it registered on its WebView as
 * "LanPrinter", and reads back every script the bridge had that WebView evaluate.
 */
class Page {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    /**
     * The WebView must be the content view's first child, or the cast throws.
     */
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("LanPrinter") as WebViewPrinterBridge
    /**
     * Never cleared, so a repeated call id only ever finds its first answer.
     */
    private val calls = mutableListOf<JSONArray>()
    private var last: String? = null

    /** Runs the main looper's tasks one at a time, so that no evaluated script is missed. */
    private fun drain() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            // Each script is a new string: the same one again means the task evaluated nothing.
            if (js != null && js !== last) calls += JSONArray("[" + js.substringAfter("(").removeSuffix(");") + "]")
            last = js
        }
    }

    /** The answer the page got on window.__lanPrinterResolve for [callId]. */
    fun answer(callId: String, timeoutMs: Long = 15_000): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            drain()
            calls.firstOrNull { it.getString(0) == callId }?.let { return JSONObject(it.getString(1)) }
            // The pause gives tasks posted from other threads time to arrive before the next
            // drain.
            Thread.sleep(10)
        }
        throw AssertionError("the page got no answer for $callId")
    }

    /** The payloads of the window.__lanPrinterEvent calls named [name], in order. */
    fun events(name: String): List<JSONObject> {
        drain()
        return calls.filter { it.getString(0) == name }.map { JSONObject(it.getString(1)) }
    }
}
