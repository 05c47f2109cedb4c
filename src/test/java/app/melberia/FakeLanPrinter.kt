/*
 * Listens on a real server socket bound to a loopback address, so network code under test can
 * connect to it as it would to a printer. An acceptor thread hands each connection to its own
 * thread, which collects that connection's bytes into a shared job queue. awaitJob polls the
 * queue, and close ends the acceptor.
 */
package app.melberia

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * A LAN printer on a loopback address: keeps the bytes of each connection that sent any, and
 * answers [banner] to the first thing a connection sends (as a printer's web server would).
 */
class FakeLanPrinter(ip: String, port: Int, private val banner: String? = null) : Closeable {
    /**
     * reuseAddress lets a later test bind the same address and port right after an earlier
     * instance closed, while old connections may still linger.
     */
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(ip, port)) }
    private val jobs = mutableListOf<ByteArray>()

    private val acceptor = thread(isDaemon = true) {
        while (true) {
            // accept throws once close() has shut the server socket, which ends the loop and lets
            // join() return.
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) {
                socket.use {
                    val job = ByteArrayOutputStream()
                    val buf = ByteArray(4096)
                    while (true) {
                        // A read error counts as end of stream, so a connection that was reset
                        // still files what it got.
                        val n = runCatching { it.getInputStream().read(buf) }.getOrDefault(-1)
                        if (n <= 0) break
                        job.write(buf, 0, n)
                        // With a banner set, the reply goes out after the first read and the
                        // connection closes. The job then holds only that first read.
                        if (banner != null) { it.getOutputStream().write(banner.toByteArray()); break }
                    }
                    // Connections that only open and close leave no job, so awaitJob returns only
                    // data that was actually sent.
                    if (job.size() > 0) synchronized(jobs) { jobs += job.toByteArray() }
                }
            }
        }
    }

    /** The bytes of the next whole connection that sent any. */
    fun awaitJob(timeoutMs: Long = 10_000): ByteArray {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Jobs come back oldest first.
            synchronized(jobs) { if (jobs.isNotEmpty()) return jobs.removeAt(0) }
            Thread.sleep(10)
        }
        throw AssertionError("the printer received nothing")
    }

    /** Once the accepting thread has left, nothing listens on the port any more. */
    override fun close() { server.close(); acceptor.join() }
}
