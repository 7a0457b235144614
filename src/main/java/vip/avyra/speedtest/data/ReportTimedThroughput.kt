/*
 * Turns a growing byte total into a displayed speed. Each report adds a timestamped sample and
 * drops samples older than the window. Once the warm-up has passed, it averages from the end of
 * warm-up instead. The shown value then moves only part of the way toward that target, so the
 * gauge eases rather than jumps.
 */
package vip.avyra.speedtest.data

import java.util.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * The report step of timedThroughput (TimedThroughput.kt) over refs that the ticker and the workers
 * share: at most every 120 ms unless forced, a smoothed speed and the elapsed fraction go to
 * onProgress. Callers hold the lock.
 */
internal fun reportTimedThroughput(
    lastReport: Ref.LongRef,
    samples: ArrayDeque<ThroughputSample>,
    totalBytes: Ref.LongRef,
    windowNanos: Long,
    start: Long,
    warmupNanos: Long,
    stableStart: Ref.LongRef,
    stableStartBytes: Ref.LongRef,
    displayMbps: Ref.DoubleRef,
    durationMillis: Long,
    onProgress: (Double, Float) -> Unit,
    force: Boolean = false
) {
    val now = System.nanoTime()
    if (!force && now - lastReport.element < 120_000_000L) return
    lastReport.element = now

    val total = totalBytes.element
    samples.addLast(ThroughputSample(now, total))
    // The loop stops at two samples, so a rate always spans at least one interval even when the
    // window is shorter than the report spacing.
    while (samples.size > 2 && now - samples.first().atNanos > windowNanos) {
        samples.removeFirst()
    }
    val sampleStart = samples.first()
    // The 1 ms floor keeps the first report from dividing by zero.
    val sampleSeconds = max((now - sampleStart.atNanos) / 1_000_000_000.0, 0.001)
    val recentMbps = ((total - sampleStart.bytes) * 8.0 / sampleSeconds) / 1_000_000.0

    // A stableStart of 0 means unset. It is captured once, at the first report after warm-up,
    // along with the byte total at that moment.
    if (now - start >= warmupNanos && stableStart.element == 0L) {
        stableStart.element = now
        stableStartBytes.element = total
    }
    val stableMbps = if (stableStart.element > 0L) {
        val stableSeconds = max((now - stableStart.element) / 1_000_000_000.0, 0.001)
        ((total - stableStartBytes.element) * 8.0 / stableSeconds) / 1_000_000.0
    } else {
        recentMbps
    }
    // A non-finite target counts as 0, and the result is clamped to 0..1000 Mbps.
    val target = (if (stableMbps.isFinite()) stableMbps else 0.0).coerceIn(0.0, 1000.0)
    // Each report closes 28% of the gap. Starting from 0 with a steady target of 100, the display
    // shows 28, then 48.16.
    displayMbps.element += (target - displayMbps.element) * 0.28
    // Progress is elapsed time divided by the configured duration, capped at 1.
    val progress = ((now - start).toDouble() / (durationMillis * 1_000_000.0)).coerceAtMost(1.0).toFloat()
    onProgress(displayMbps.element, progress)
}
