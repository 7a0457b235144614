/*
 * Starts one ticker and `concurrency` transfer workers over the same lock and shared state.
 * coroutineScope suspends until every child, ticker included, has finished, and a failure in any
 * child cancels the others. The ticker stops at the deadline. Each worker stops once its current
 * transfer ends after the deadline. So the call returns only after all of them have finished.
 */
package vip.avyra.speedtest.data

import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.timedThroughputWorkers(
    concurrency: Int,
    deadline: Long,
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
    onProgress: (Double, Float) -> Unit,
    transfer: suspend () -> Long
) = coroutineScope {
    // Uses launch because the ticker yields no value. It runs alongside the workers against the
    // same deadline.
    launch {
        timedThroughputTicker(
            deadline = deadline,
            lock = lock,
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
    // A concurrency of 4 starts four workers sharing one transfer lambda. A concurrency of 0
    // leaves only the ticker running until the deadline.
    List(concurrency) {
        async {
            timedThroughputWorker(
                deadline = deadline,
                transfer = transfer,
                lock = lock,
                totalBytes = totalBytes,
                lastReport = lastReport,
                samples = samples,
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
    }.awaitAll()
}
