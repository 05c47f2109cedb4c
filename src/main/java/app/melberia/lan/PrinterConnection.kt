package app.melberia.lan

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Low-level TCP primitives: probe and deliver bytes to a raw-print host. */
object PrinterConnection {

    const val PROBE_TIMEOUT_MS = 350
    const val PRINT_TIMEOUT_MS = 5000

    /**
     * True when a TCP connection to [ip]:[port] succeeds within [timeoutMs]; any failure
     * yields false.
     */
    suspend fun isOpen(ip: String, port: Int, timeoutMs: Int = PROBE_TIMEOUT_MS): Boolean =
        withContext(Dispatchers.IO) {
            // Any failure, including an unresolved host, a refused connection or a timeout, is
            // reported as false.
            runCatching {
                Socket().use { s ->
                    s.connect(InetSocketAddress(ip, port), timeoutMs)
                    s.isConnected
                }
            }.getOrDefault(false)
        }

    /**
     * Sends [bytes] and closes the socket. [ip] and [port] are validated before
     * any network I/O; every failure is rethrown as a typed [LanException].
     */
    suspend fun send(ip: String, port: Int, bytes: ByteArray) =
        withContext(Dispatchers.IO) {
            // Both checks run before a socket is opened, so bad input never reaches the network.
            val safeIp = requireValidIp(ip)
            val safePort = requireValidPort(port)
            try {
                Socket().use { s ->
                    s.tcpNoDelay = true
                    s.soTimeout = PRINT_TIMEOUT_MS
                    s.connect(InetSocketAddress(safeIp, safePort), PRINT_TIMEOUT_MS)
                    val out = s.getOutputStream()
                    out.write(bytes)
                    out.flush()
                    // Give the printer a moment to consume the buffer before we close.
                    Thread.sleep(120)
                }
            } catch (t: Throwable) {
                // The original message is kept alongside the mapped error.
                throw LanException(LanErrors.of(t), t.message)
            }
        }

    /** Sends [request] and returns whatever text the host answers with, or null on failure/no data. */
    suspend fun probeBanner(ip: String, port: Int, request: ByteArray): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                Socket().use { s ->
                    s.soTimeout = 500
                    s.connect(InetSocketAddress(ip, port), PROBE_TIMEOUT_MS)
                    s.getOutputStream().write(request)
                    s.getOutputStream().flush()
                    val buf = ByteArray(512)
                    // There is only one read, so a banner longer than 512 bytes or split across
                    // packets keeps only the first chunk. End of stream (-1) or zero bytes gives
                    // null.
                    val n = s.getInputStream().read(buf)
                    if (n > 0) String(buf, 0, n) else null
                }
            }.getOrNull()
        }
}
