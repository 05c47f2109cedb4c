/*
 * Starts one NsdManager discovery for each printer service type inside a callbackFlow. Each
 * service that is found gets resolved and is sent to the flow as a FoundPrinter built by
 * PrinterDetector.fromMdns. The flow stays open until its collector cancels, and then awaitClose
 * stops every listener. Lost services, failed resolves and failed starts are all ignored, so the
 * flow only emits and never ends with an error of its own.
 */
package app.melberia.lan

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Finds printers that announce themselves over mDNS / DNS-SD. */
class MdnsDiscoveryManager(private val context: Context) {

    /** Emits each printer service as it resolves, until the collector stops; then discovery stops. */
    fun discover(): Flow<FoundPrinter> = callbackFlow {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // The listener objects are kept because stopServiceDiscovery must be given the same
        // listener that discoverServices received.
        val listeners = SERVICE_TYPES.map { type ->
            object : NsdManager.DiscoveryListener {
                override fun onServiceFound(service: NsdServiceInfo) {
                    @Suppress("DEPRECATION")
                    nsd.resolveService(service, object : NsdManager.ResolveListener {
                        override fun onServiceResolved(info: NsdServiceInfo) {
                            // A resolved service with no host, or with no textual address, is
                            // dropped and never sent.
                            val host = info.host ?: return
                            // toString() gives "name/address" without a reverse look-up; the name may be empty.
                            val hostname = host.toString().substringBefore('/').ifEmpty { null }
                            // trySend does not suspend; once the flow is closed, the send just
                            // fails and the printer is lost. The type passed on is the discovery
                            // type, such as _ipp._tcp, not the service's own type string.
                            trySend(PrinterDetector.fromMdns(host.hostAddress ?: return, info.port,
                                info.serviceName, type, hostname, info.attributes))
                        }

                        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                    })
                }

                override fun onServiceLost(service: NsdServiceInfo) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }.also { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, it) }
        }
        // runCatching stops one failing stop, such as a discovery that never started, from
        // skipping the listeners after it.
        awaitClose { listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } } }
    }

    private companion object {
        /**
         * Other types, such as _ipps._tcp, are never searched, although the tests show fromMdns
         * accepting that type when given it.
         */
        val SERVICE_TYPES = listOf("_ipp._tcp", "_printer._tcp", "_pdl-datastream._tcp")
    }
}
