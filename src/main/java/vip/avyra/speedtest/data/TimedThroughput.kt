/*
 * Runs parallel transfer loops until a time limit, adding up the bytes and sending a smoothed live
 * speed to a progress callback. Each worker calls transfer repeatedly and adds its byte count
 * under one shared lock, which also serializes the report step. During the first 650 ms, reports
 * measure over a one-second sliding window. After that, they measure from a fixed baseline taken
 * at that moment. The final result measures from that baseline, or from the start if it was never
 * reached, and is clamped to 0..1000 Mbps.
 */
package vip.avyra.speedtest.data

import java.util.ArrayDeque
import kotlin.math.max
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun timedThroughput(
    durationMillis: Long,
    concurrency: Int,
    onProgress: (Double, Float) -> Unit,
    transfer: suspend () -> Long,
): Double {
    val startedAt = System.nanoTime()
    // Converts milliseconds to nanoseconds, so 10000 ms puts the deadline 1e10 ns after the start.
    val deadline = startedAt + durationMillis * 1_000_000
    var totalBytes = 0L
    var displayMbps = 0.0
    var stableStartedAt = 0L
    var stableStartedBytes = 0L
    var lastReportAt = 0L
    val minimumStableDurationNanos = 650_000_000L
    val historyNanos = 1_000_000_000L
    val samples = ArrayDeque<ThroughputSample>().apply {
        add(ThroughputSample(startedAt, 0L))
    }
    val sampleMutex = Any()

    // Reports a smoothed speed at most every 120 ms unless forced.
    fun report(force: Boolean = false) {
        val now = System.nanoTime()
        if (!force && now - lastReportAt < 120_000_000L) return
        lastReportAt = now

        samples.addLast(ThroughputSample(now, totalBytes))
        // Keeps at least two samples so the window never shrinks to just the newest point.
        while (samples.size > 2 && now - samples.first().atNanos > historyNanos) {
            samples.removeFirst()
        }

        val sampleStart = samples.first()
        val sampleSeconds = max((now - sampleStart.atNanos) / 1_000_000_000.0, 0.001)
        val recentMbps = ((totalBytes - sampleStart.bytes) * 8.0 / sampleSeconds) / 1_000_000.0

        // After the warm-up period, measure from a fixed baseline instead of the sliding window.
        if (now - startedAt >= minimumStableDurationNanos && stableStartedAt == 0L) {
            stableStartedAt = now
            stableStartedBytes = totalBytes
        }
        val stableMbps = if (stableStartedAt > 0L) {
            val stableSeconds = max((now - stableStartedAt) / 1_000_000_000.0, 0.001)
            ((totalBytes - stableStartedBytes) * 8.0 / stableSeconds) / 1_000_000.0
        } else {
            recentMbps
        }
        val measured = if (stableMbps.isFinite()) stableMbps else 0.0
        val target = measured.coerceIn(0.0, 1000.0)
        // Moves the shown speed 28% toward the target on each report: from 0 toward 100 it shows
        // 28, then 48.16.
        displayMbps += (target - displayMbps) * 0.28
        val progress = ((now - startedAt).toDouble() / (durationMillis * 1_000_000.0))
            .coerceAtMost(1.0)
            .toFloat()
        onProgress(displayMbps, progress)
    }

    coroutineScope {
        repeat(concurrency.coerceAtLeast(1)) {
            launch {
                while (System.nanoTime() < deadline) {
                    val bytes = transfer()
                    // A zero or negative count stops only this worker; the others keep going until
                    // the deadline.
                    if (bytes <= 0) break
                    synchronized(sampleMutex) {
                        totalBytes += bytes
                        report()
                    }
                }
            }
        }
    }
    // Forced so the final total and progress are published even if the last report was under 120
    // ms ago.
    report(force = true)

    val endedAt = System.nanoTime()
    val finalStartedAt = if (stableStartedAt > 0L) stableStartedAt else startedAt
    val finalBytes = if (stableStartedAt > 0L) stableStartedBytes else 0L
    // The 1 ms floor avoids dividing by zero if the run ends at once.
    val finalSeconds = max((endedAt - finalStartedAt) / 1_000_000_000.0, 0.001)
    return (((totalBytes - finalBytes) * 8.0 / finalSeconds) / 1_000_000.0)
        .coerceIn(0.0, 1000.0)
}
