/*
 * Finds printers on the local network and sends print jobs to them. A scan clears the cached
 * results, optionally runs mDNS discovery for at most three seconds, then optionally probes the
 * current network's hosts on the given ports, feeding every hit through one merge step. stop()
 * sets a volatile flag that makes later hits ignored, skips a subnet scan that has not started and
 * mutes progress reports; the next scan clears it. Print methods hand finished bytes to
 * PrinterConnection.
 */
package app.melberia.lan

import android.content.Context
import android.util.Base64

import kotlinx.coroutines.withTimeoutOrNull

class LanPrinterManager(context: Context) {
    private val networkManager = NetworkDiscoveryManager(context)
    private val mdns = MdnsDiscoveryManager(context)
    private val scanner = SubnetScanner()
    /**
     * Insertion order is kept, so cachedPrinters and scan list printers in first-discovery order;
     * every read and write holds resultsLock.
     */
    private val lastResults = linkedMapOf<String, FoundPrinter>()
    @Volatile
    private var cancelled = false
    private val resultsLock = Any()

    fun network(): NetworkInfoModel = networkManager.current()

    fun stop() {
        cancelled = true
    }

    fun cachedPrinters(): List<FoundPrinter> = synchronized(resultsLock) { lastResults.values.toList() }

    suspend fun scan(
        useMdns: Boolean,
        useSubnet: Boolean,
        ports: List<Int>,
        onFound: (FoundPrinter) -> Unit,
        onProgress: (Int) -> Unit
    ): Pair<NetworkInfoModel, List<FoundPrinter>> {
        // Because the flag is reset here, a stop() made before scan starts has no effect on it.
        cancelled = false
        synchronized(resultsLock) { lastResults.clear() }
        val net = networkManager.current()
        // Results are keyed by ip:port; repeated hits are merged and only reported when they change.
        fun collect(p: FoundPrinter) {
            if (cancelled) return
            val key = "${p.ip}:${p.port}"
            val (old, merged) = synchronized(resultsLock) {
                val old = lastResults[key]
                val merged = old?.let { PrinterDetector.merge(it, p) } ?: p
                lastResults[key] = merged
                old to merged
            }
            // onFound runs outside the lock, so a slow callback does not block other hits from
            // being merged.
            if (old == null || merged != old) onFound(merged)
        }
        if (useMdns) {
            withTimeoutOrNull(3_000) {
                mdns.discover().collect { p -> collect(p) }
            }
        }
        if (useSubnet && !cancelled) {
            val hosts = networkManager.hostsToScan(net)
            val scanPorts = ports.ifEmpty { PrintPorts.DEFAULT }
            scanner.scan(hosts, scanPorts, ::collect) { progress -> if (!cancelled) onProgress(progress) }
        }
        // Sent even after stop(), so callers always get a final 100.
        onProgress(100)
        val list = synchronized(resultsLock) { lastResults.values.toList() }
        return net to list
    }

    /** base64: bytes ESC/POS già generati (può contenere control bytes). */
    suspend fun printEscPosBase64(ip: String, port: Int, base64: String) {
        // Malformed Base64 throws IllegalArgumentException here, before any connection is opened.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        PrinterConnection.send(ip, port, bytes)
    }

    /** text: testo piano, viene avvolto in ESC/POS. */
    suspend fun printText(ip: String, port: Int, text: String) {
        PrinterConnection.send(ip, port, EscPosPrinter.fromText(text))
    }

    suspend fun testPrint(ip: String, port: Int) {
        // Of the print methods shown, only this one passes the address through requireValidIp.
        PrinterConnection.send(ip, port, EscPosPrinter.testTicket(requireValidIp(ip), port))
    }

    suspend fun status(ip: String, port: Int): String = PrinterHealthChecker.status(ip, port)
}
