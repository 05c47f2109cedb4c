package app.melberia.lan

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Sweeps a list of hosts for printers, probing up to [concurrency] hosts at a time
 * (96 by default).
 */
class SubnetScanner(private val concurrency: Int = 96) {

    suspend fun scan(
        hosts: List<String>,
        ports: List<Int>,
        onFound: (FoundPrinter) -> Unit,
        onProgress: (Int) -> Unit,
    ): List<FoundPrinter> = withContext(Dispatchers.IO) {
        // Returning early also keeps the progress division from dividing by zero.
        if (hosts.isEmpty()) return@withContext emptyList()
        val gate = Semaphore(concurrency)
        val done = AtomicInteger(0)
        val found = ArrayList<FoundPrinter>()
        val lock = Any()
        hosts.map { ip -> async {
            // The permit covers only the probe, so slow callbacks never hold up other probes.
            val hit = gate.withPermit { probeHost(ip, ports) }
            if (hit != null) { synchronized(lock) { found.add(hit) }; onFound(hit) }
            // Counts misses too, so progress reaches 100 only when the last host finishes. For
            // example, the 3rd of 7 hosts reports 300 / 7 = 42.
            onProgress(done.incrementAndGet() * 100 / hosts.size)
        } }.awaitAll()
        synchronized(lock) { found.toList() }
    }

    /**
     * Identify a host cheaply: find the first open TCP port. For 631 we additionally probe the HTTP
     * model string.
     */
    private suspend fun probeHost(ip: String, ports: List<Int>): FoundPrinter? {
        // Ports are tried in list order, so the first open one wins.
        val port = ports.firstOrNull { PrinterConnection.isOpen(ip, it) } ?: return null
        var banner: String? = null
        if (port == 631) {
            banner = PrinterConnection.probeBanner(ip, port, PrinterDetector.httpProbe(ip))
        }
        return PrinterDetector.fromPort(ip, port, banner)
    }
}

/**
 * Scope for running discovery work on the IO dispatcher.
 */
fun discoveryScope(): CoroutineScope = CoroutineScope(Dispatchers.IO)
