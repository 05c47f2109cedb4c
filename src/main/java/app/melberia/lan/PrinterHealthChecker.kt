package app.melberia.lan

/** Reachability check for the active printer. */
object PrinterHealthChecker {

    /**
     * Reports "online" when the raw port accepts a TCP connection, "offline" when it
     * does not, and "unknown" when [ip] or [port] is invalid.
     */
    suspend fun status(ip: String, port: Int): String {
        // Validation failures return "unknown" before any connection is attempted.
        val safeIp = runCatching { requireValidIp(ip) }.getOrNull() ?: return "unknown"
        val safePort = runCatching { requireValidPort(port) }.getOrNull()
            ?: return "unknown"
        // This allows 700 ms, twice the scan probe's 350 ms.
        val reachable = PrinterConnection.isOpen(safeIp, safePort, timeoutMs = 700)
        return if (reachable) "online" else "offline"
    }
}
