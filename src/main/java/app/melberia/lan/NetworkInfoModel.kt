/*
 * Carries the network state from NetworkDiscoveryManager.current() to the page. toJson writes
 * every key, putting JSON null where a value is missing, so the page always finds all five keys.
 */
package app.melberia.lan

import org.json.JSONObject

/** The active network as the device sees it; [ip] is its IPv4 address, absent values are null. */
data class NetworkInfoModel(
    val connected: Boolean,
    val transport: String,
    val ip: String? = null,
    val prefixLength: Int? = null,
    val gateway: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("connected", connected); put("transport", transport)
        put("ip", ip ?: JSONObject.NULL)
        put("prefixLength", prefixLength ?: JSONObject.NULL)
        put("gateway", gateway ?: JSONObject.NULL)
    }
}
