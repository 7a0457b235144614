/*
 * Measures upload speed over a WebSocket. Up to eight workers send one shared random payload until
 * the deadline. It returns the accumulator's final Mbps, or 0.0 if anything throws.
 */
package vip.avyra.speedtest.data

import kotlin.random.Random
import vip.avyra.speedtest.config.AvyraDeviceProfile

// MARK: - WebSocket-based measurements

internal suspend fun measureUploadWebSocket(
    profile: AvyraDeviceProfile,
    agentUrl: String,
    onProgress: (Double, Float) -> Unit
): Double {
    val accumulator = ThroughputAccumulator(profile.uploadSeconds * 1000L, profile.gaugeMaxMbps.toDouble(), 0.16)
    val deadline = System.nanoTime() + profile.uploadSeconds * 1_000_000_000L
    val wsUrl = agentUrl.replaceFirst("^http".toRegex(), "ws").trimEnd('/') + "/ws-upload"
    val workers = minOf(8, profile.uploadConcurrency)
    // One random payload shared by all workers
    val payload = ByteArray(256 * 1024)
    Random.nextBytes(payload)
    return runCatching {
        runUploadWorkers(workers, wsUrl, deadline, payload, accumulator, onProgress)
        accumulator.finalMbps()
    }.getOrDefault(0.0)
}
