/*
 * Speaks WebSocket directly over a socket. connect opens TCP, wraps it in TLS for wss, sends the
 * HTTP Upgrade request and checks the accept hash before it returns an instance. After that,
 * readFrame parses incoming headers and payloads and sendBinary writes masked client frames. Both
 * work through the single buffered input and output wrapped around the socket. inputStream exposes
 * that same buffered input, so raw reads and readFrame consume the same bytes.
 */
package vip.avyra.speedtest.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.SSLSocketFactory
import kotlin.random.Random

/** A WebSocket client (RFC 6455) over a plain socket for ws:// and a TLS socket for wss://. */
internal class RawWebSocket private constructor(private val socket: Socket) : Closeable {
    /**
     * The handshake's line reads and later frame reads share this one buffer. Any frame bytes the
     * server sends right after the 101 response therefore stay available to readFrame.
     */
    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output = BufferedOutputStream(socket.getOutputStream())

    /** The stream after the handshake, frame headers included, for callers that count raw bytes. */
    val inputStream: InputStream get() = input

    /** The next frame, or null when the stream ends before one starts. */
    fun readFrame(): WebSocketFrame? {
        // A clean end of stream is accepted only before the first header byte. If the stream ends
        // partway through a header or payload, the DataInputStream reads throw EOFException.
        val first = input.read()
        if (first < 0) return null
        val second = input.readUnsignedByte()
        // The length field 126 means a 16-bit length follows, and 127 means a 64-bit length
        // follows. For example, 0x7E then 0x01 0x00 gives 256. No mask key is read, so server
        // frames are taken as unmasked.
        val length = when (val short = second and 0x7F) {
            126 -> input.readUnsignedShort().toLong()
            127 -> input.readLong()
            else -> short.toLong()
        }
        val payload = ByteArray(length.toInt())
        input.readFully(payload)
        // Only the low nibble, the opcode, is kept. FIN and the reserved bits are dropped.
        return WebSocketFrame(first and 0x0F, payload)
    }

    /** Sends the payload as one final, masked binary frame. */
    fun sendBinary(payload: ByteArray) {
        val size = payload.size
        // 0x82 is the FIN bit plus binary opcode 2.
        output.write(0x82)
        when {
            // Client frames must be masked, so 0x80 is set in every length byte. For example, a
            // 300-byte payload writes 0xFE, then 0x01 0x2C.
            size < 126 -> output.write(0x80 or size)
            size <= 0xFFFF -> {
                output.write(0x80 or 126)
                // write(Int) keeps only the low byte, so these two calls emit the length
                // big-endian.
                output.write(size ushr 8)
                output.write(size)
            }
            else -> {
                output.write(0x80 or 127)
                for (shift in 56 downTo 0 step 8) output.write((size.toLong() ushr shift).toInt())
            }
        }
        // A fresh 4-byte mask is made for each frame. Payload byte i is XORed with mask byte i and
        // 3, that is, i mod 4.
        val mask = Random.nextBytes(4)
        output.write(mask)
        output.write(ByteArray(size) { (payload[it].toInt() xor mask[it and 3].toInt()).toByte() })
        output.flush()
    }

    override fun close() = socket.close()

    companion object {
        private const val ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

        /** Opens the socket and makes the HTTP Upgrade handshake, checking Sec-WebSocket-Accept. */
        fun connect(url: String): RawWebSocket {
            val uri = URI(url)
            // Any scheme other than wss, including ws, gets a plain TCP socket.
            val secure = uri.scheme.equals("wss", ignoreCase = true)
            // URI reports -1 when no port is given, so the scheme's default port applies.
            val port = if (uri.port > 0) uri.port else if (secure) 443 else 80
            // The same connect and read timeouts as SpeedtestEngine.openConnection.
            val plain = Socket().apply {
                // Connecting may take up to 6 s. After that, every blocking read fails with
                // SocketTimeoutException after 16 s.
                connect(InetSocketAddress(uri.host, port), 6000)
                soTimeout = 16000
            }
            // For wss, TLS is layered over the already connected socket. autoClose true makes
            // closing the TLS socket close the plain one as well.
            val socket = if (secure) {
                (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, uri.host, port, true)
            } else {
                plain
            }
            val webSocket = RawWebSocket(socket)
            try {
                val key = Base64.getEncoder().encodeToString(Random.nextBytes(16))
                val path = (uri.rawPath.ifEmpty { "/" }) + (uri.rawQuery?.let { "?$it" } ?: "")
                val request = "GET $path HTTP/1.1\r\nHost: ${uri.host}:$port\r\nUpgrade: websocket\r\n" +
                    "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n"
                webSocket.output.write(request.toByteArray(Charsets.US_ASCII))
                webSocket.output.flush()
                // Collects header lines up to the blank line that ends the response. A null from
                // readLine at end of stream also stops the sequence.
                val lines = generateSequence { webSocket.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                // The server must answer with Base64(SHA-1(key + GUID)), which shows that it
                // processed this request's key.
                val expected = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).toByteArray(Charsets.US_ASCII))
                )
                val accept = lines.drop(1).firstOrNull { it.startsWith("Sec-WebSocket-Accept:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim()
                // The status code is the second space-separated token, as in "HTTP/1.1 101
                // Switching Protocols". A plain 200 answer fails here.
                if (lines.firstOrNull()?.split(' ')?.getOrNull(1) != "101" || accept != expected) {
                    throw IOException("WebSocket handshake refused: ${lines.firstOrNull()}")
                }
            } catch (e: Exception) {
                // The socket is closed on any failure, including a refused handshake, and the
                // exception is rethrown unchanged.
                socket.close()
                throw e
            }
            return webSocket
        }
    }

    /**
     * Reads byte by byte, one char per byte, up to LF and drops a trailing CR. Reading without
     * read-ahead leaves every later byte for the frame reads.
     */
    private fun readLine(): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }
}
