/*
 * Forces a progress report about every 120 ms while transfers run, so the display keeps moving
 * even when no worker finishes a transfer. It takes the workers' lock before each report because
 * the sample queue and the Ref counters are shared with them.
 */
package vip.avyra.speedtest.data

import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.timedThroughputTicker(
    deadline: Long,
    lock: Any,
    lastReport: kotlin.jvm.internal.Ref.LongRef,
    samples: ArrayDeque<ThroughputSample>,
    totalBytes: kotlin.jvm.internal.Ref.LongRef,
    windowNanos: Long,
    start: Long,
    warmupNanos: Long,
    stableStart: kotlin.jvm.internal.Ref.LongRef,
    stableStartBytes: kotlin.jvm.internal.Ref.LongRef,
    displayMbps: kotlin.jvm.internal.Ref.DoubleRef,
    durationMillis: Long,
    onProgress: (Double, Float) -> Unit
) {
    // Ends only at the deadline or on cancellation, which lets the enclosing scope finish.
    while (isActive && System.nanoTime() < deadline) {
        synchronized(lock) {
            reportTimedThroughput(
                lastReport = lastReport,
                samples = samples,
                totalBytes = totalBytes,
                windowNanos = windowNanos,
                start = start,
                warmupNanos = warmupNanos,
                stableStart = stableStart,
                stableStartBytes = stableStartBytes,
                displayMbps = displayMbps,
                durationMillis = durationMillis,
                onProgress = onProgress,
                force = true
            )
        }
        // This is a suspension point, so cancellation also ends the loop here.
        delay(120)
    }
}
