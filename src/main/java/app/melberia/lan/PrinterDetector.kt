package app.melberia.lan

/**
 * Identifies a printer from whatever evidence the scanner gathered. The logic is
 * pure (no Android/IO types).
 *
 * Evidence strength, strongest first:
 *  1. mDNS with a printer service type (`_ipp`, `_printer`, `_pdl-datastream`).
 *  2. A known raw-print port answering (9100/515/631).
 *  3. Vendor strings found in any mDNS/HTTP/banner text.
 */
object PrinterDetector {

    /** Vendor keyword → display name. */
    private val VENDORS = mapOf(
        "epson" to "Epson",
        "xprinter" to "XPrinter",
        "star" to "Star Micronics",
        "bixolon" to "Bixolon",
        "citizen" to "Citizen",
        "sunmi" to "Sunmi",
        "rongta" to "Rongta",
        "hp" to "HP",
        "brother" to "Brother",
        "canon" to "Canon",
        "zebra" to "Zebra",
        "gprinter" to "Gprinter",
        "pos" to null, // generic "POS" keyword → vendor unknown
    )

    /**
     * Build a [FoundPrinter] from an mDNS result.
     * [serviceType] e.g. `_ipp._tcp.`, `_printer._tcp.`, `_pdl-datastream._tcp.`
     */
    fun fromMdns(
        ip: String,
        port: Int,
        serviceName: String,
        serviceType: String,
        hostname: String?,
        attributes: Map<String, ByteArray?>,
    ): FoundPrinter {
        // A null attribute value becomes "", so a present but empty "product" or "ty" does not
        // fall through to serviceName.
        val attrs = attributes.mapValues { (_, v) -> v?.let { String(it) } ?: "" }
        // For example, "(TM-T20 )" becomes "TM-T20".
        val product = (attrs["product"] ?: attrs["ty"] ?: serviceName).trim('(', ')', ' ')
        val blob = "$serviceName $product ${hostname ?: ""}"
        val vendor = vendorOf(blob)
        // This is a prefix match, so any type other than pdl-datastream or printer, such as
        // `_ipps`, is treated as ipp.
        val protocol = when {
            serviceType.startsWith("_pdl-datastream") -> "escpos"
            serviceType.startsWith("_printer") -> "lpd"
            else -> "ipp"
        }
        // A port of 0 or less is replaced by the protocol default (631, 515 or 9100).
        return FoundPrinter(
            ip = ip,
            port = if (port > 0) port else defaultPortFor(protocol),
            protocol = protocol,
            displayName = serviceName.ifBlank { product.ifBlank { "Stampante di rete" } },
            manufacturer = vendor,
            model = product.takeIf { it.isNotBlank() && it != serviceName },
            hostname = hostname,
            confidence = "high",
        )
    }

    /**
     * Build a [FoundPrinter] from a raw-port finding. The default assumption for a bare
     * 9100 is raw ESC/POS; [banner] can refine it (HTTP banner, vendor strings).
     */
    fun fromPort(ip: String, port: Int, banner: String?): FoundPrinter {
        val protocol = PrintPorts.protocolOf(port)
        val vendor = banner?.let { vendorOf(it) }
        // A vendor match wins over the port, so a banner naming a vendor gives "high" on any port.
        val confidence = when {
            vendor != null -> "high"
            port == 9100 -> "medium"   // open 9100 is a strong POS signal
            port == 631 || port == 515 -> "medium"
            else -> "low"
        }
        return FoundPrinter(
            ip = ip,
            port = port,
            protocol = protocol,
            displayName = when {
                vendor != null -> "$vendor ($ip)"
                port == 9100 -> "Possibile stampante POS"
                port == 631 -> "Stampante IPP"
                port == 515 -> "Stampante LPD"
                else -> "Dispositivo di stampa"
            },
            manufacturer = vendor,
            confidence = confidence,
        )
    }

    /** Merge a port-derived hit with an mDNS hit for the same host, keeping the best info. */
    fun merge(a: FoundPrinter, b: FoundPrinter): FoundPrinter {
        // On equal confidence the first argument wins.
        val best = if (rank(a.confidence) >= rank(b.confidence)) a else b
        // Identity is used so that two equal but distinct records still resolve to different
        // objects.
        val other = if (best === a) b else a
        return best.copy(
            manufacturer = best.manufacturer ?: other.manufacturer,
            model = best.model ?: other.model,
            hostname = best.hostname ?: other.hostname,
        )
    }

    /**
     * Unrecognised confidence strings rank as low.
     */
    private fun rank(confidence: String) = when (confidence) {
        "high" -> 3; "medium" -> 2; else -> 1
    }

    private fun defaultPortFor(protocol: String) = when (protocol) {
        "ipp" -> 631
        "lpd" -> 515
        else -> 9100
    }

    /** First vendor whose keyword appears in [text] (case-insensitive). */
    private fun vendorOf(text: String): String? {
        val lower = text.lowercase()
        // mapOf keeps declaration order, so the earliest listed keyword found wins. "pos" matches
        // but never yields a vendor.
        for ((keyword, vendor) in VENDORS) {
            // This is a plain substring test, so a keyword inside a longer word also matches.
            if (lower.contains(keyword) && vendor != null) return vendor
        }
        return null
    }

    /** Bytes for a cheap HTTP banner probe (some printers identify themselves on :80). */
    fun httpProbe(ip: String): ByteArray =
        "GET / HTTP/1.0\r\nHost: $ip\r\nConnection: close\r\n\r\n".toByteArray()
}
