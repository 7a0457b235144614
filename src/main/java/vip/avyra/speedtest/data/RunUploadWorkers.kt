package vip.avyra.speedtest.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Lanza el emisor de progreso y los workers de subida en paralelo, y espera a que terminen todos los workers. */
internal suspend fun runUploadWorkers(
    concurrency: Int,
    wsUrl: String,
    deadline: Long,
    payload: ByteArray,
    accumulator: ThroughputAccumulator,
    onProgress: (Double, Float) -> Unit,
) = coroutineScope {
    // Refresco periódico del progreso mientras los workers suben.
    launch { reportThroughput(accumulator, onProgress) }
    (0 until concurrency).map { async { uploadOnSocket(wsUrl, deadline, payload, accumulator, onProgress) } }.awaitAll()
}
