package vip.avyra.speedtest.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive

/** Worker de subida: bombea paquetes binarios sobre el WebSocket hasta el deadline, leyendo confirmaciones a la vez. */
internal suspend fun CoroutineScope.uploadOnSocket(
    wsUrl: String,
    deadline: Long,
    payload: ByteArray,
    accumulator: ThroughputAccumulator,
    onProgress: (Double, Float) -> Unit,
) {
    RawWebSocket.connect(wsUrl).use { socket ->
        val lastConfirmed = Ref.LongRef()
        // Leer confirmaciones en paralelo para no bloquear el envío.
        val reader = async { readUploadConfirmations(deadline, socket, lastConfirmed, accumulator, onProgress) }
        // Bytes sent are not counted here; only totals the agent confirms reach the accumulator.
        while (isActive && System.nanoTime() < deadline) {
            socket.sendBinary(payload)
        }
        // Let the reader finish before use closes the socket.
        reader.await()
    }
}
