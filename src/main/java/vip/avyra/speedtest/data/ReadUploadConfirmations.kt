package vip.avyra.speedtest.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Lee los mensajes de confirmación del WebSocket de subida y actualiza el progreso hasta el deadline. */
internal suspend fun CoroutineScope.readUploadConfirmations(
    deadline: Long,
    socket: RawWebSocket,
    lastConfirmed: Ref.LongRef,
    accumulator: ThroughputAccumulator,
    onProgress: (Double, Float) -> Unit,
) {
    while (isActive && System.nanoTime() < deadline) {
        val frame = socket.readFrame() ?: break
        // Opcode 0x1 is a WebSocket text frame.
        if (frame.opcode == 0x1) {
            // El agente envía como texto el total de bytes recibidos hasta ahora.
            val total = String(frame.payload).toLongOrNull() ?: lastConfirmed.element
            // Totals are cumulative: 500 then 800 adds 300; repeated or smaller totals add
            // nothing.
            if (total > lastConfirmed.element) {
                val snapshot = accumulator.add(total - lastConfirmed.element)
                onProgress(snapshot.mbps, snapshot.progress)
                lastConfirmed.element = total
            }
        } else if (frame.opcode == 0x8) {
            // A close frame (opcode 0x8) ends reading.
            break
        }
    }
}
