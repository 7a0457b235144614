/*
 * Measures HTTP download throughput with several parallel GET streams that all feed one shared
 * ThroughputAccumulator, while a sibling coroutine reports progress. Each worker stops once the
 * accumulator is done, its stream ends or a read fails. The accumulator's final rate is returned.
 */
package vip.avyra.speedtest.data

import java.io.BufferedInputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vip.avyra.speedtest.config.AvyraDeviceProfile

internal suspend fun SpeedtestEngine.measureDownloadHttp(
    profile: AvyraDeviceProfile,
    agentUrl: String,
    onProgress: (Double, Float) -> Unit,
): Double {
    val accumulator = ThroughputAccumulator(profile.downloadSeconds * 1_000L, profile.gaugeMaxMbps.toDouble())
    coroutineScope {
        launch { reportThroughput(accumulator, onProgress) }
        val workers = List(profile.downloadConcurrency) { worker ->
            async {
                val connection =
                    openConnection("$agentUrl/download-file?w=$worker&t=${System.nanoTime()}")
                connection.requestMethod = "GET"
                try {
                    BufferedInputStream(connection.inputStream, 262_144)
                        .use { input ->
                            val buffer = ByteArray(262_144)
                            // Reads 256 KiB at a time until cancelled or until the shared
                            // accumulator reports done.
                            while (isActive && !accumulator.isDone()) {
                                val n = input.read(buffer)
                                if (n <= 0) break
                                // Every worker adds to the same accumulator and passes its
                                // snapshot to the same callback.
                                val snapshot = accumulator.add(n.toLong())
                                onProgress(snapshot.mbps, snapshot.progress)
                            }
                        }
                } catch (e: Exception) {
                    // A failing worker ends quietly; the others keep measuring.
                } finally {
                    connection.disconnect()
                }
            }
        }
        workers.awaitAll()
    }
    return accumulator.finalMbps()
}
