/*
 * Owns one state flow that the screen collects. Every change copies the current value, so each
 * update is a single replacement. At construction, two coroutines load the server list and the
 * public IP independently. startTest then registers a test and runs ping, download and upload in
 * order against the chosen server's URL. Live speed flows into the same state during each phase,
 * and the metrics are finally saved under the id from registration.
 */
package vip.avyra.speedtest.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vip.avyra.speedtest.config.AvyraDeviceProfile
import vip.avyra.speedtest.data.SpeedtestApiClient
import vip.avyra.speedtest.data.SpeedtestEngine
import vip.avyra.speedtest.data.SpeedtestMetrics
import vip.avyra.speedtest.data.SpeedtestStage
import vip.avyra.speedtest.data.SpeedtestUiState

/** Keeps the screen's state and runs its jobs: loading the servers and the public IP, and a test. */
class SpeedtestViewModel(apiBaseUrl: String) : ViewModel() {
    private val api = SpeedtestApiClient(apiBaseUrl)
    private val engine = SpeedtestEngine()
    private val mutableState = MutableStateFlow(SpeedtestUiState())
    /**
     * Exposed read-only; only this class writes it.
     */
    val state: StateFlow<SpeedtestUiState> = mutableState

    init {
        viewModelScope.launch {
            mutableState.update { it.copy(stage = SpeedtestStage.LoadingServers, message = SpeedtestStrings.loadingServers) }
            try {
                val servers = api.loadServers()
                // An empty list still moves the stage to Idle, with the no-servers message.
                val message = if (servers.isEmpty()) SpeedtestStrings.noServers else SpeedtestStrings.serversAvailable(servers.size)
                mutableState.update { it.copy(servers = servers, stage = SpeedtestStage.Idle, message = message) }
            } catch (e: Exception) {
                // The API's own error text comes as an IllegalStateException; anything else is a local failure.
                val message = (e as? IllegalStateException)?.message ?: SpeedtestStrings.couldNotLoadServers
                mutableState.update { it.copy(stage = SpeedtestStage.Error, message = message) }
            }
        }
        viewModelScope.launch {
            // The public IP is optional. A failure leaves publicIp unchanged and sets no error.
            runCatching { api.loadPublicIp() }.onSuccess { ip -> mutableState.update { it.copy(publicIp = ip) } }
        }
    }

    /**
     * Only the index is stored. The picker passes positions from the same servers list the state
     * holds.
     */
    fun select(index: Int) = mutableState.update { it.copy(selectedIndex = index) }

    fun startTest(profile: AvyraDeviceProfile) {
        val current = state.value
        // A second start while a test is running is ignored.
        if (current.isRunning) return
        // Without a selected server, only the message changes. isRunning stays false, so start
        // remains usable.
        val server = current.selectedServer ?: return mutableState.update { it.copy(message = SpeedtestStrings.selectServer) }
        // Progress updates touch only speed and progress, so they never overwrite the stage,
        // message or metrics shown.
        val onProgress = { mbps: Double, progress: Float -> mutableState.update { it.copy(speedMbps = mbps, progress = progress) } }
        fun show(stage: SpeedtestStage, message: String, metrics: SpeedtestMetrics) =
            mutableState.update { it.copy(stage = stage, message = message, metrics = metrics) }
        // Set before launching, so a second call returns at the isRunning check above.
        mutableState.update { it.copy(isRunning = true, speedMbps = 0.0, progress = 0f, metrics = SpeedtestMetrics()) }
        viewModelScope.launch {
            try {
                // The test is registered first; if that fails, nothing is measured.
                val testId = api.startTest(server.id)
                show(SpeedtestStage.Ping, SpeedtestStrings.measuringPingAgainst(server.displayName), SpeedtestMetrics())
                val (ping, jitter) = engine.measurePing(server.speedtestUrl, onProgress)
                var metrics = SpeedtestMetrics(pingMs = ping, jitterMs = jitter)
                show(SpeedtestStage.Download, SpeedtestStrings.downloadRunning, metrics)
                // Each phase's result goes into a new copy, and show publishes it with the next
                // stage. Finished values are therefore visible while the next phase runs.
                metrics = metrics.copy(downloadMbps = engine.measureDownload(server.speedtestUrl, profile, onProgress))
                show(SpeedtestStage.Upload, SpeedtestStrings.uploadRunning, metrics)
                metrics = metrics.copy(uploadMbps = engine.measureUpload(server.speedtestUrl, profile, onProgress))
                show(SpeedtestStage.Saving, SpeedtestStrings.savingResult, metrics)
                api.finishTest(testId, metrics)
                show(SpeedtestStage.Done, SpeedtestStrings.doneSaved, metrics)
            } catch (e: Exception) {
                // A failure in any phase, saving included, gives one generic message. The metrics
                // already shown stay as they were.
                mutableState.update { it.copy(stage = SpeedtestStage.Error, message = SpeedtestStrings.couldNotComplete) }
            } finally {
                // Cleared on success, failure or cancellation, so the start button becomes usable
                // again.
                mutableState.update { it.copy(isRunning = false) }
            }
        }
    }
}
