/*
 * Names the protocol of each known print port; any other port, such as 8080, falls through to
 * "escpos".
 */
package app.melberia.lan

/** The raw-print ports a LAN printer listens on, and the protocol each one speaks. */
object PrintPorts {
    /** Probed in this order: the scanner takes the first open one. */
    val DEFAULT = listOf(9100, 515, 631)

    fun protocolOf(port: Int): String = when (port) {
        631 -> "ipp"
        515 -> "lpd"
        else -> "escpos"
    }
}
