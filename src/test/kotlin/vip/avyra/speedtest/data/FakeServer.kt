/*
 * Starts a one-route JDK HTTP server on a random local port. It reads each request body and
 * answers with a fixed status and body. url gives the base address to hand to clients.
 */
package vip.avyra.speedtest.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Answers every request with one status and body, for the error paths the stand-in never takes. */
fun fakeServer(status: Int, body: String): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            val bytes = body.toByteArray()
            // A length of -1 tells HttpExchange there is no body, which is how an empty answer is
            // sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

val HttpServer.url get() = "http://127.0.0.1:${address.port}"
