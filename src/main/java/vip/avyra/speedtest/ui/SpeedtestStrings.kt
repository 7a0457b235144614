/*
 * Supplies the UI's user-facing text in Spanish or English, choosing the language once from the
 * default locale when the object is first used. Every value is fixed at that point, so a later
 * locale change is not picked up. Messages that need a count or server name are lambdas, and
 * stage() turns each SpeedtestStage into a label, reusing some of the plain strings.
 */
package vip.avyra.speedtest.ui

import java.util.Locale
import vip.avyra.speedtest.data.SpeedtestStage

internal object SpeedtestStrings {
    /**
     * True only when the language code is "es" in any case, so es-MX gives Spanish and every other
     * language gives English. It must stay declared first, because the properties below read it
     * during initialization in declaration order.
     */
    private val es = Locale.getDefault().language.equals("es", ignoreCase = true)
    val loadingServers = if (es) "Cargando servidores" else "Loading servers"
    val noServers = if (es) "No hay servidores disponibles" else "No servers available"
    /**
     * Interpolated at call time, so serversAvailable(3) gives "3 servers available". The plural
     * form is also used for a count of 1.
     */
    val serversAvailable: (Int) -> String = { count -> if (es) "$count servidores disponibles" else "$count servers available" }
    val couldNotLoadServers = if (es) "No se pudieron cargar servidores" else "Could not load servers"
    val selectServer = if (es) "Selecciona un servidor" else "Select a server"
    val measuringPingAgainst: (String) -> String = { server -> if (es) "Midiendo ping contra $server" else "Measuring ping against $server" }
    val downloadRunning = if (es) "Descarga en curso" else "Download in progress"
    val uploadRunning = if (es) "Subida en curso" else "Upload in progress"
    val savingResult = if (es) "Guardando resultado" else "Saving result"
    val doneSaved = if (es) "Speedtest terminado y guardado" else "Speedtest finished and saved"
    val couldNotComplete = if (es) "No se pudo completar el speedtest" else "Could not complete the speedtest"
    val measuring = if (es) "Midiendo" else "Testing"
    val startTest = if (es) "Iniciar prueba" else "Start test"
    val server = if (es) "Servidor" else "Server"
    val loading = if (es) "Cargando" else "Loading"
    val changeServer = if (es) "Cambiar servidor" else "Change server"
    val publicIp = if (es) "IP publica" else "Public IP"
    val profile = if (es) "Perfil" else "Profile"
    val selectServerTitle = if (es) "Seleccionar servidor" else "Select server"
    val close = if (es) "Cerrar" else "Close"
    val download = if (es) "Descarga" else "Download"
    val upload = if (es) "Subida" else "Upload"

    /**
     * The when has no else branch, so a new SpeedtestStage value will not compile until it gets a
     * branch here.
     */
    fun stage(stage: SpeedtestStage): String =
        when (stage) {
            SpeedtestStage.Idle -> if (es) "Listo" else "Ready"
            SpeedtestStage.LoadingServers -> loading
            // Ping and Error use the same word in both languages.
            SpeedtestStage.Ping -> "Ping"
            SpeedtestStage.Download -> download
            SpeedtestStage.Upload -> upload
            SpeedtestStage.Saving -> if (es) "Guardando" else "Saving"
            SpeedtestStage.Done -> if (es) "Terminado" else "Done"
            SpeedtestStage.Error -> "Error"
        }
}
