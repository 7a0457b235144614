/*
 * Pairs a WebSocket frame's opcode with its raw payload bytes.
 */
package vip.avyra.speedtest.data

internal data class WebSocketFrame(val opcode: Int, val payload: ByteArray)
