package app.melberia.lan

/** Valida un indirizzo MAC Bluetooth. */
internal fun requireValidMac(address: String?): String {
  val mac = address?.trim()?.uppercase() ?: throw LanException(LanErrors.INVALID_ADDRESS)
  if (!Regex("").matches(mac)) {
    throw LanException(LanErrors.INVALID_ADDRESS)
  }
  return mac
}
