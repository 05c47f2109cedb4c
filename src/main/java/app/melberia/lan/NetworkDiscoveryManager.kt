/*
 * current() turns the active network from ConnectivityManager into a NetworkInfoModel.
 * hostsToScan() turns that model's IPv4 address and prefix into the dotted list of neighbour
 * addresses to probe. A network with no IPv4 link address is reported as not connected, which
 * makes hostsToScan throw NETWORK_UNAVAILABLE.
 */
package app.melberia.lan

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address

/** Reads the active network and lists the hosts of its subnet for the sweep. */
class NetworkDiscoveryManager(private val context: Context) {

    fun current(): NetworkInfoModel {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // No manager or no active network gives transport "none". A network whose capabilities
        // can't be read gives "other".
        val network = cm?.activeNetwork ?: return NetworkInfoModel(connected = false, transport = "none")
        val caps = cm.getNetworkCapabilities(network)
        val transport = when {
            caps == null -> "other"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        val link = cm.getLinkProperties(network)
        val address = link?.linkAddresses?.firstOrNull { it.address is Inet4Address }
        val gateway = link?.routes?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
        return NetworkInfoModel(
            connected = address != null,
            transport = transport,
            ip = address?.address?.hostAddress,
            prefixLength = address?.prefixLength,
            gateway = gateway,
        )
    }

    /** The subnet's hosts, no wider than the /24 around the device, less network, broadcast and own address. */
    fun hostsToScan(net: NetworkInfoModel): List<String> {
        val ip = net.ip?.takeIf { net.connected } ?: throw LanException(LanErrors.NETWORK_UNAVAILABLE)
        val own = ip.split(".").fold(0L) { acc, part -> (acc shl 8) or part.toLong() }
        // Prefixes shorter than /24 are narrowed to /24, and a missing prefix counts as /24. So
        // /16 gives 8 host bits and /30 gives 2.
        val hostBits = 32 - (net.prefixLength ?: 24).coerceIn(24, 32)
        // Clears the host bits to get the network address; the last mask keeps the result within
        // 32 bits.
        val first = own and ((1L shl hostBits) - 1).inv() and 0xFFFFFFFFL
        val broadcast = first + (1L shl hostBits) - 1
        return ((first + 1) until broadcast).filter { it != own }.map { n ->
            (3 downTo 0).joinToString(".") { ((n shr (8 * it)) and 0xFF).toString() }
        }
    }
}
