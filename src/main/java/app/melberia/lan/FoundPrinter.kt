/*
 * Holds one discovered printer and turns it into a JSONObject.
 */
package app.melberia.lan

import org.json.JSONObject

data class FoundPrinter(
  val ip: String, val port: Int, val protocol: String,
  val displayName: String, val manufacturer: String? = null, val model: String? = null,
  val hostname: String? = null, val confidence: String = "medium", val online: Boolean = true,
) {
  /**
   * Missing optional fields become JSONObject.NULL so every key is present; displayName goes under
   * "name", and "status" restates online as text.
   */
  fun toJson(): JSONObject = JSONObject().apply {
    put("ip", ip); put("port", port); put("protocol", protocol); put("name", displayName)
    put("manufacturer", manufacturer ?: JSONObject.NULL)
    put("model", model ?: JSONObject.NULL)
    put("hostname", hostname ?: JSONObject.NULL)
    put("confidence", confidence); put("online", online)
    put("status", if (online) "online" else "offline")
  }
}
