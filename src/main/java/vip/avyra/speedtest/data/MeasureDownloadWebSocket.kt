/*
 * Measures download throughput over WebSockets. The agent URL's http scheme becomes ws, and up to
 * 12 workers count binary frame bytes into a shared ThroughputAccumulator until a deadline.
 * Meanwhile a ticker refreshes progress every 100 ms, and any exception makes the result 0.0.
 */
package vip.avyra.speedtest.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vip.avyra.speedtest.config.AvyraDeviceProfile

/** Descarga medida sobre WebSocket; devuelve 0.0 si la medición falla. */
internal suspend fun measureDownloadWebSocket(
    profile: AvyraDeviceProfile,
    agentUrl: String,
    onProgress: (Double, Float) -> Unit,
): Double = runCatching {
    val accumulator = ThroughputAccumulator(profile.downloadSeconds * 1_000L, profile.gaugeMaxMbps.toDouble())
    // Each worker checks this nanoTime deadline itself, apart from the accumulator's own window.
    val deadline = System.nanoTime() + profile.downloadSeconds * 1_000_000_000L
    val wsUrl = Regex("^http").replaceFirst(agentUrl, "ws").trimEnd('/') + "/ws-download"
    val concurrency = minOf(12, profile.downloadConcurrency)
    coroutineScope { runDownloadWorkers(concurrency, accumulator, onProgress, wsUrl, deadline) }
    accumulator.finalMbps()
}.getOrDefault(0.0)

internal suspend fun runDownloadWorkers(
    concurrency: Int,
    accumulator: ThroughputAccumulator,
    onProgress: (Double, Float) -> Unit,
    wsUrl: String,
    deadline: Long,
) = coroutineScope {
    launch {
        while (isActive && !accumulator.isDone()) {
            // Adding zero bytes yields a fresh snapshot, so the gauge keeps updating between
            // frames.
            val snapshot = accumulator.add(0L)
            onProgress(snapshot.mbps, snapshot.progress)
            delay(100)
        }
    }
    val workers = List(concurrency) {
        async {
            RawWebSocket.connect(wsUrl).use { socket ->
                while (isActive && System.nanoTime() < deadline) {
                    val frame = socket.readFrame() ?: break
                    // Only non-empty binary frames (opcode 2) count, and a close frame (opcode 8)
                    // ends the worker.
                    if (frame.opcode == 2 && frame.payload.isNotEmpty()) {
                        val snapshot = accumulator.add(frame.payload.size.toLong())
                        onProgress(snapshot.mbps, snapshot.progress)
                    } else if (frame.opcode == 8) {
                        break
                    }
                }
            }
        }
    }
    workers.awaitAll()
}
