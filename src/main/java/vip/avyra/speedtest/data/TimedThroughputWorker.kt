/*
 * Runs one transfer loop. Each call to transfer returns a byte count, which is added to the shared
 * total under the lock. A non-forced progress report follows. Many copies run at once over the
 * same state, so every read and write of it here goes through that lock.
 */
package vip.avyra.speedtest.data

import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.timedThroughputWorker(
    deadline: Long,
    transfer: suspend () -> Long,
    lock: Any,
    totalBytes: kotlin.jvm.internal.Ref.LongRef,
    lastReport: kotlin.jvm.internal.Ref.LongRef,
    samples: ArrayDeque<ThroughputSample>,
    windowNanos: Long,
    start: Long,
    warmupNanos: Long,
    stableStart: kotlin.jvm.internal.Ref.LongRef,
    stableStartBytes: kotlin.jvm.internal.Ref.LongRef,
    displayMbps: kotlin.jvm.internal.Ref.DoubleRef,
    durationMillis: Long,
    onProgress: (Double, Float) -> Unit
) {
    while (isActive && System.nanoTime() < deadline) {
        val bytes = try {
            transfer()
        } catch (e: Exception) {
            // A failed transfer counts as 0 bytes and the loop tries again until the deadline, so
            // one error does not end the worker.
            0L
        }
        // Adding and reporting under one lock keeps the total and the samples consistent across
        // workers.
        synchronized(lock) {
            totalBytes.element += bytes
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
                onProgress = onProgress
            )
        }
    }
}
