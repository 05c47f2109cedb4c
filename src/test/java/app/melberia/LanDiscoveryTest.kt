package app.melberia

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import app.melberia.lan.FoundPrinter
import app.melberia.lan.LanErrors
import app.melberia.lan.LanException
import app.melberia.lan.NetworkDiscoveryManager
import app.melberia.lan.NetworkInfoModel
import app.melberia.lan.PrinterDetector
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanDiscoveryTest {

    /**
     * Keys printers by ip, so the assertions don't depend on the order the scan reports them in.
     */
    private fun byIp(printers: org.json.JSONArray) =
        (0 until printers.length()).map { printers.getJSONObject(it) }.associateBy { it.getString("ip") }

    private fun nsd(page: Page) = shadowOf(page.activity.getSystemService(Context.NSD_SERVICE) as NsdManager)

    /** The listener that the running scan registered for [type], once it has. */
    private fun discovery(page: Page, type: String): NsdManager.DiscoveryListener {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            nsd(page).getDiscoveryListeners(type)?.singleOrNull()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no discovery of $type")
    }

    /** Plays the network: announces a service of [type] at [ip]:[port] and resolves it. */
    private fun announce(page: Page, type: String, name: String, ip: String, port: Int, attrs: Map<String, String> = emptyMap()) {
        // The found record's type has a trailing dot. The resolved record is a separate object
        // that holds host, port and TXT attributes.
        val found = NsdServiceInfo().apply { serviceName = name; serviceType = "$type." }
        discovery(page, type).onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = name; serviceType = type; host = InetAddress.getByName(ip); this.port = port
            attrs.forEach { (k, v) -> setAttribute(k, v) }
        }
        // Answers the resolve request that onServiceFound made for that same found record.
        nsd(page).getResolveListeners(found)!!.single().onServiceResolved(resolved)
    }

    @Test
    fun subnetScanFindsPrintersOnTheLanWithProgress() {
        val page = Page()
        // Before Loopback.activate, the scan answers NETWORK_UNAVAILABLE.
        page.bridge.scanSubnet("none", null)
        assertEquals(LanErrors.NETWORK_UNAVAILABLE, page.answer("none").getString("error"))

        Loopback.activate(page.activity)
        // Two fake printers: a silent one on 9100, and one on 631 that replies with an HTTP header
        // whose Server line names a maker.
        FakeLanPrinter("127.0.0.5", 9100).use {
            FakeLanPrinter("127.0.0.6", 631, "HTTP/1.0 200 OK\r\nServer: EPSON TM-T88\r\n\r\n").use {
                page.bridge.scanSubnet("s1", null)
                val result = page.answer("s1")
                assertEquals("127.0.0.1", result.getJSONObject("network").getString("ip"))
                val printers = byIp(result.getJSONArray("printers"))
                assertEquals(setOf("127.0.0.5", "127.0.0.6"), printers.keys)
                assertEquals("escpos", printers.getValue("127.0.0.5").getString("protocol"))
                // An open 9100 with no banner rates medium. A banner naming a known maker rates
                // high and fills in the manufacturer.
                assertEquals("medium", printers.getValue("127.0.0.5").getString("confidence"))
                assertEquals("Epson", printers.getValue("127.0.0.6").getString("manufacturer"))
                assertEquals("high", printers.getValue("127.0.0.6").getString("confidence"))
                // Events accompany the answer: one printerFound per printer, progress ending at
                // 100, and a finish count equal to the list size.
                assertEquals(2, page.events("printerFound").size)
                assertEquals(100, page.events("scanProgress").last().getInt("percent"))
                assertEquals(2, page.events("scanFinished").last().getInt("count"))

                // The options JSON limits which ports are probed, so the printer listening only on
                // 631 is missed.
                page.bridge.scanSubnet("s2", """{"ports":[9100]}""")
                assertEquals(setOf("127.0.0.5"), byIp(page.answer("s2").getJSONArray("printers")).keys)
            }
        }
    }

    @Test
    fun scanJoinsMdnsServicesOfEachTypeWithTheSweep() {
        val page = Page()
        Loopback.activate(page.activity)
        FakeLanPrinter("127.0.0.8", 9100).use {
            page.bridge.scan("a1", null)
            announce(page, "_ipp._tcp", "Office", "127.0.0.7", 631, mapOf("product" to "(HP LaserJet)"))
            announce(page, "_printer._tcp", "Back", "127.0.0.9", 515, mapOf("ty" to "Brother HL"))
            announce(page, "_pdl-datastream._tcp", "Till", "127.0.0.8", 9100, mapOf("product" to "(TM-T20)"))
            val printers = byIp(page.answer("a1").getJSONArray("printers"))
            assertEquals(3, printers.size)
            // The three services come out as ipp, lpd and escpos in turn.
            assertEquals(listOf("ipp", "lpd", "escpos"), listOf("127.0.0.7", "127.0.0.9", "127.0.0.8").map { printers.getValue(it).getString("protocol") })
            // The parentheses around the product attribute are stripped; the ty attribute is used
            // as it is.
            assertEquals("HP LaserJet", printers.getValue("127.0.0.7").getString("model"))
            assertEquals("Brother HL", printers.getValue("127.0.0.9").getString("model"))
            // Seen by mDNS and by the sweep: one printer, the mDNS record winning.
            val till = printers.getValue("127.0.0.8")
            assertEquals("high", till.getString("confidence"))
            assertEquals("Till", till.getString("name"))
            assertEquals("TM-T20", till.getString("model"))
        }
    }

    @Test
    fun stopScanSilencesARunningScanAndGetPrintersKeepsTheLast() {
        val page = Page()
        Loopback.activate(page.activity)
        FakeLanPrinter("127.0.0.5", 9100).use {
            // The printers of a finished scan stay available to getPrinters afterwards.
            page.bridge.scanSubnet("s1", null)
            page.answer("s1")
            page.bridge.getPrinters("g1")
            assertEquals(setOf("127.0.0.5"), byIp(page.answer("g1").getJSONArray("printers")).keys)
        }
        page.bridge.scanMdns("m1")
        // Waits until the mDNS scan has registered before stopping it.
        discovery(page, "_ipp._tcp")
        page.bridge.stopScan("x1")
        assertTrue(page.answer("x1").getBoolean("stopped"))
        // Announced after stopScan, so it is not in m1's answer. printerFound stays at the single
        // event from the earlier sweep.
        announce(page, "_ipp._tcp", "Late", "127.0.0.7", 631)
        assertEquals(0, page.answer("m1").getJSONArray("printers").length())
        assertEquals(1, page.events("printerFound").size)
    }

    @Test
    fun detectorRatesAndNamesWhatItFinds() {
        // A banner naming a known maker on 9100 rates high. The display name is the maker's full
        // name with the host in brackets.
        assertEquals("high", PrinterDetector.fromPort("h", 9100, "Star TSP100").confidence)
        assertEquals("Star Micronics (h)", PrinterDetector.fromPort("h", 9100, "Star TSP100").displayName)
        assertEquals("medium", PrinterDetector.fromPort("h", 9100, null).confidence)
        // An unrecognised banner on 515 falls back to a name based on the protocol.
        assertEquals("Stampante LPD", PrinterDetector.fromPort("h", 515, "nothing known").displayName)
        assertEquals("lpd", PrinterDetector.fromPort("h", 515, null).protocol)
        // A port not in PrintPorts rates low.
        assertEquals("low", PrinterDetector.fromPort("h", 8080, null).confidence)

        // mDNS: a port of 0 falls back to the protocol's own; a product equal to the service name is no model.
        val ipp = PrinterDetector.fromMdns("h", 0, "Desk", "_ipps._tcp.", null, mapOf("product" to "Desk".toByteArray()))
        assertEquals(631 to "ipp", ipp.port to ipp.protocol)
        assertNull(ipp.model)
        assertEquals(9100, PrinterDetector.fromMdns("h", 0, "", "_pdl-datastream._tcp.", null, emptyMap()).port)
        // An empty service name and a ty with no value give the generic network-printer name.
        assertEquals("Stampante di rete", PrinterDetector.fromMdns("h", 0, "", "_ipp._tcp.", null, mapOf("ty" to null)).displayName)
    }

    @Test
    fun mergeKeepsTheSurerRecordAndFillsItsGaps() {
        val port = FoundPrinter("h", 9100, "escpos", "Port", manufacturer = "Epson", confidence = "medium")
        val mdns = FoundPrinter("h", 9100, "escpos", "Till", model = "TM", hostname = "till.local", confidence = "high")
        // The argument order doesn't matter here: the high-confidence record is kept whole, and
        // only its null manufacturer is filled in from the other.
        assertEquals(mdns.copy(manufacturer = "Epson"), PrinterDetector.merge(port, mdns))
        assertEquals(mdns.copy(manufacturer = "Epson"), PrinterDetector.merge(mdns, port))
        // Equal confidence: the first one wins.
        assertEquals("Port", PrinterDetector.merge(port, mdns.copy(confidence = "medium")).displayName)
    }

    @Test
    fun hostsToScanStayWithinTheSubnetAndItsSlash24() {
        val manager = NetworkDiscoveryManager(RuntimeEnvironment.getApplication())
        val hosts = manager.hostsToScan(NetworkInfoModel(true, "wifi", "127.0.5.9", 16))
        assertEquals(253, hosts.size)
        assertEquals("127.0.5.1", hosts.first()); assertEquals("127.0.5.254", hosts.last())
        assertTrue("127.0.5.9" !in hosts)
        assertEquals(listOf("127.0.0.2"), manager.hostsToScan(NetworkInfoModel(true, "wifi", "127.0.0.1", 30)))
        val error = runCatching { manager.hostsToScan(NetworkInfoModel(false, "none")) }.exceptionOrNull()
        assertEquals(LanErrors.NETWORK_UNAVAILABLE, (error as LanException).code)
    }
}
