/*
 * Holds fallback error messages for the API client, in Spanish when the device's default language
 * is Spanish and in English otherwise.
 */
package vip.avyra.speedtest.data

import java.util.Locale

object SpeedtestApiStrings {
    /**
     * The locale is read once, when the object is first used, so a later language change keeps the
     * earlier strings.
     */
    private val es = Locale.getDefault().language.equals("es", ignoreCase = true)
    val couldNotLoadServers = if (es) "No se pudieron cargar servidores" else "Could not load servers"
    val couldNotDetectPublicIp = if (es) "No se pudo detectar IP publica" else "Could not detect public IP"
    val couldNotStart = if (es) "No se pudo iniciar la prueba" else "Could not start the test"
    val couldNotSave = if (es) "No se pudo guardar el resultado" else "Could not save the result"
}
