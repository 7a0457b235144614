// Stand-in, on this machine only, for the two servers the app talks to: its API (SpeedtestApiClient)
// and the speedtest agent under each server's speedtest_url (SpeedtestEngine). HTTP and WebSocket
// are NanoHTTPD's. Start: ./prepare.sh && mvn -q test-compile exec:java (port: -Dstub.port, 8090 unset).
package stubs

import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** With webSockets false the agent refuses its WebSocket paths, as an agent that has none. */
class AvyraStub(port: Int, private val webSockets: Boolean = true) : NanoWSD(port) {
    private val servers = JSONArray(javaClass.getResource("/servers.json")!!.readText())
    private val chunk = Random.nextBytes(128 * 1024)
    private val tests = ConcurrentHashMap<String, String>()
    /** Finished tests by id: the JSON body each one was finished with. */
    val results = ConcurrentHashMap<String, JSONObject>()

    override fun serve(session: IHTTPSession): Response =
        if (webSockets || !isWebsocketRequested(session)) super.serve(session) else serveHttp(session)

    override fun serveHttp(session: IHTTPSession): Response {
        val path = session.uri
        val post = session.method == Method.POST
        return when {
            path == "/api/servers" -> {
                val host = session.headers["host"]
                val list = JSONArray()
                for (i in 0 until servers.length()) {
                    val server = JSONObject(servers.getJSONObject(i).toString())
                    list.put(server.put("speedtest_url", "http://$host" + server.getString("speedtest_url")))
                }
                json(JSONObject().put("success", true).put("servers", list))
            }
            path == "/api/client-info" -> json(JSONObject().put("success", true).put("public_ip", session.remoteIpAddress))
            post && path == "/api/tests/start" -> {
                val serverId = JSONObject(String(body(session))).optString("server_id")
                if ((0 until servers.length()).none { servers.getJSONObject(it).getString("id") == serverId }) {
                    failure("Unknown server: $serverId")
                } else {
                    val id = UUID.randomUUID().toString()
                    tests[id] = serverId
                    json(JSONObject().put("success", true).put("test_id", id))
                }
            }
            post && path.startsWith("/api/tests/") && path.endsWith("/finish") -> {
                val id = path.removePrefix("/api/tests/").removeSuffix("/finish")
                val result = JSONObject(String(body(session)))
                if (tests[id] == null) {
                    failure("Unknown test: $id")
                } else {
                    results[id] = result
                    println("Test $id on ${tests[id]} finished: $result")
                    json(JSONObject().put("success", true))
                }
            }
            path.startsWith("/agents/") && path.endsWith("/ping") -> newFixedLengthResponse("pong")
            path.startsWith("/agents/") && path.endsWith("/download-file") ->
                newChunkedResponse(Response.Status.OK, "application/octet-stream", endless())
            post && path.startsWith("/agents/") && path.endsWith("/upload") ->
                newFixedLengthResponse(body(session).size.toString())
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: $path")
        }
    }

    override fun openWebSocket(handshake: IHTTPSession): WebSocket = object : WebSocket(handshake) {
        private var received = 0L

        /** /ws-download sends binary frames until the client leaves; /ws-upload only answers. */
        override fun onOpen() {
            if (handshake.uri.endsWith("/ws-download")) {
                thread(isDaemon = true) {
                    try {
                        while (isOpen) send(chunk)
                    } catch (e: IOException) {
                        // The client left.
                    }
                }
            }
        }

        override fun onMessage(frame: WebSocketFrame) {
            received += frame.binaryPayload.size
            send(received.toString())
        }

        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {}
        override fun onPong(frame: WebSocketFrame) {}
        override fun onException(exception: IOException) {}
    }

    private fun body(session: IHTTPSession): ByteArray {
        val length = session.headers["content-length"]?.toInt() ?: 0
        return ByteArray(length).also { java.io.DataInputStream(session.inputStream).readFully(it) }
    }

    private fun endless() = object : InputStream() {
        private var offset = 0
        override fun read() = (chunk[offset].toInt() and 0xFF).also { offset = (offset + 1) % chunk.size }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = minOf(len, chunk.size - offset)
            System.arraycopy(chunk, offset, b, off, n)
            offset = (offset + n) % chunk.size
            return n
        }
    }

    private fun json(body: JSONObject) = newFixedLengthResponse(Response.Status.OK, "application/json", body.toString())

    private fun failure(error: String) = json(JSONObject().put("success", false).put("error", error))
}

fun main() {
    val stub = AvyraStub(System.getProperty("stub.port", "8090").toInt())
    stub.start(0, false)
    println("Stand-in API and agents on http://127.0.0.1:${stub.listeningPort}")
    Thread.currentThread().join()
}
