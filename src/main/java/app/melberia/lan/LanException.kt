package app.melberia.lan

/** Errore di stampa con codice stabile. */
class LanException(
  val code: String,
  message: String? = null,
) : Exception(message ?: code)
