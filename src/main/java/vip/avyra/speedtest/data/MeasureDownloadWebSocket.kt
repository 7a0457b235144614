package vip.avyra.speedtest.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun measureDownloadWebSocket(
    concurrency: Int,
    accumulator: ThroughputAccumulator,
    onProgress: (Double, Float) -> Unit,
    wsUrl: String,
    deadline: Long,
) = coroutineScope {
    launch {
        while (isActive && !accumulator.isDone()) {
            // Adding zero bytes refreshes the snapshot, so progress updates every 100 ms even when
            // no frames arrive.
            val snapshot = accumulator.add(0L)
            onProgress(snapshot.mbps, snapshot.progress)
            delay(100)
        }
    }
    val workers = List(concurrency) {
        async {
            RawWebSocket.connect(wsUrl).use { socket ->
                while (isActive && System.nanoTime() < deadline) {
                    val frame = socket.readFrame() ?: break
                    // Only non-empty binary frames are counted. Opcode 8 is a close frame, and
                    // other frames are skipped.
                    if (frame.opcode == 2 && frame.payload.isNotEmpty()) {
                        val snapshot = accumulator.add(frame.payload.size.toLong())
                        onProgress(snapshot.mbps, snapshot.progress)
                    } else if (frame.opcode == 8) {
                        break
                    }
                }
            }
        }
    }
    workers.awaitAll()
}
