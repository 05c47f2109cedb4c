/*
 * Converts found printers to a JSON array, one entry each, in list order.
 */
package app.melberia.lan

import org.json.JSONArray

fun List<FoundPrinter>.toJsonArray(): JSONArray =
    JSONArray().also { arr -> forEach { arr.put(it.toJson()) } }
