package vip.avyra.speedtest.data

import kotlinx.coroutines.coroutineScope
import vip.avyra.speedtest.config.AvyraDeviceProfile

/** Descarga medida sobre WebSocket; devuelve 0.0 si la medición falla. */
internal suspend fun measureDownloadWebSocket(
    profile: AvyraDeviceProfile,
    agentUrl: String,
    onProgress: (Double, Float) -> Unit,
): Double = runCatching {
    // The accumulator window equals the test length in milliseconds.
    val accumulator = ThroughputAccumulator(profile.downloadSeconds * 1_000L, 1_000.0)
    val deadline = System.nanoTime() + profile.downloadSeconds * 1_000_000_000L
    val wsUrl = Regex("^http").replaceFirst(agentUrl, "ws").trimEnd('/') + "/ws-download"
    // At most 12 workers, whatever the profile asks.
    val concurrency = minOf(12, profile.downloadConcurrency)
    coroutineScope { runDownloadWorkers(concurrency, accumulator, onProgress, wsUrl, deadline) }
    accumulator.finalMbps()
}.getOrDefault(0.0)
