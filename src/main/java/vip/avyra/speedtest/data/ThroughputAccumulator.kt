/*
 * Turns a stream of byte counts into a smoothed Mbps reading and a progress fraction for a test of
 * fixed length. add records each count, isDone compares the clock with the deadline fixed at
 * construction, and finalMbps gives the average rate. Until 650 ms of warm-up pass, the reading
 * comes from a sliding window of about one second; after that it comes from all bytes since a
 * fixed baseline. add and finalMbps are synchronized over the shared counters.
 */
package vip.avyra.speedtest.data

import java.util.ArrayDeque

internal class ThroughputAccumulator(
    private val durationMillis: Long,
    private val gaugeMaxMbps: Double,
    private val smoothing: Double = 0.34
) {
    private val start = System.nanoTime()
    private val deadline = start + durationMillis * 1_000_000
    private val warmupNanos = 650_000_000L
    private val windowNanos = 1_000_000_000L
    private var totalBytes = 0L
    private var displayMbps = 0.0
    private var lastReport = 0L
    private var stableStart = 0L
    private var stableStartBytes = 0L
    private val samples = ArrayDeque<ThroughputSample>().apply { add(ThroughputSample(start, 0L)) }

    @Synchronized
    fun add(bytes: Long): ThroughputSnapshot {
        totalBytes += bytes
        val now = System.nanoTime()
        // Calls within 90 ms of the last report only add bytes and reuse the old reading; a
        // zero-byte call always recomputes.
        if (now - lastReport < 90_000_000L && bytes > 0L) {
            val progress = ((now - start) / (durationMillis * 1_000_000.0)).toFloat().coerceAtMost(1f)
            return ThroughputSnapshot(displayMbps, progress)
        }
        lastReport = now
        samples.addLast(ThroughputSample(now, totalBytes))
        // Keeps at least two samples so the window always has a start point.
        while (samples.size > 2 && now - samples.first.atNanos > windowNanos) samples.removeFirst()

        val first = samples.first
        val windowSeconds = ((now - first.atNanos) / 1_000_000_000.0).coerceAtLeast(0.001)
        val instant = ((totalBytes - first.bytes) * 8.0 / windowSeconds) / 1_000_000.0

        // After the warm-up period, measure from a fixed baseline instead of the sliding window
        if (now - start >= warmupNanos && stableStart == 0L) {
            stableStart = now
            stableStartBytes = totalBytes
        }
        val stableMbps = if (stableStart > 0L) {
            val stableSeconds = ((now - stableStart) / 1_000_000_000.0).coerceAtLeast(0.001)
            ((totalBytes - stableStartBytes) * 8.0 / stableSeconds) / 1_000_000.0
        } else instant

        val target = (if (stableMbps.isFinite()) stableMbps else 0.0)
            .coerceAtLeast(0.0)
            .coerceAtMost(gaugeMaxMbps)
        // Example: 2,500,000 bytes over 2 s gives 10 Mbps; from a display of 0 with smoothing
        // 0.34, the shown value moves to 3.4.
        displayMbps += (target - displayMbps) * smoothing
        val progress = ((now - start) / (durationMillis * 1_000_000.0)).toFloat().coerceAtMost(1f)
        return ThroughputSnapshot(displayMbps, progress)
    }

    fun isDone() = System.nanoTime() >= deadline

    @Synchronized
    fun finalMbps(): Double {
        val end = System.nanoTime()
        // Averages from the warm-up baseline if it was set, otherwise from construction.
        val measuredStart = if (stableStart > 0L) stableStart else start
        val measuredBytes = if (stableStart > 0L) stableStartBytes else 0L
        val seconds = ((end - measuredStart) / 1_000_000_000.0).coerceAtLeast(0.001)
        return (((totalBytes - measuredBytes) * 8.0 / seconds) / 1_000_000.0)
            .coerceAtLeast(0.0)
            .coerceAtMost(gaugeMaxMbps)
    }
}
