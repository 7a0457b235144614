/*
 * Polls a throughput accumulator every 100 ms and passes its current speed and progress to
 * onProgress. It stops once the accumulator reports done or the coroutine is cancelled, so the
 * display keeps updating even while no bytes arrive.
 */
package vip.avyra.speedtest.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Refresco periódico del progreso de descarga o subida cada 100 ms hasta que el acumulador termina. */
internal suspend fun CoroutineScope.reportThroughput(
    accumulator: ThroughputAccumulator,
    onProgress: (Double, Float) -> Unit,
) {
    while (isActive && !accumulator.isDone()) {
        // Adding zero bytes yields a current snapshot, so progress refreshes between reads
        // or confirmations.
        val snapshot = accumulator.add(0)
        onProgress(snapshot.mbps, snapshot.progress)
        delay(100)
    }
}
