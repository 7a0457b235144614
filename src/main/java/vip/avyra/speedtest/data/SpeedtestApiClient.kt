/*
 * Talks to a speedtest backend over HTTP with JSON: it lists servers, reports the caller's public
 * IP, opens a test record and stores that test's final metrics. Each public suspend function moves
 * to the IO dispatcher, builds its URL from baseUrl plus a path from AppConfig, and sends it
 * through httpGet or httpPost, which both hand the connection to readTextResponse. A non-2xx
 * status throws with the response body, and a 2xx body whose "success" flag is false or missing
 * throws with its "error" field or a fallback from SpeedtestApiStrings. startTest returns the id
 * that finishTest needs, so a test must be started before it can be finished.
 */
package vip.avyra.speedtest.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import vip.avyra.speedtest.config.AppConfig

class SpeedtestApiClient(
    private val baseUrl: String = AppConfig.BaseUrl,
) {
    suspend fun loadServers(): List<SpeedtestServer> = withContext(Dispatchers.IO) {
        val json = JSONObject(httpGet("$baseUrl${AppConfig.ServersPath}"))
        // optBoolean gives false when the key is absent, so a reply without "success" counts as a
        // failure.
        if (!json.optBoolean("success")) {
            throw IllegalStateException(json.optString("error", SpeedtestApiStrings.couldNotLoadServers))
        }
        // getJSONArray throws if "servers" is missing, but absent fields inside an entry fall back
        // to "" or 0 through optString and optInt.
        val array = json.getJSONArray("servers")
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // speedtestUrl loses any trailing slashes, so "a/b//" becomes "a/b" and callers
                // can append "/path" without doubling the slash.
                add(
                    SpeedtestServer(
                        id = item.optString("id"),
                        avyraServerId = item.optInt("avyra_server_id"),
                        name = item.optString("name"),
                        countryCode = item.optString("country_code"),
                        countryName = item.optString("country_name"),
                        city = item.optString("city"),
                        flagEmoji = item.optString("flag_emoji"),
                        publicIp = item.optString("public_ip"),
                        speedtestUrl = item.optString("speedtest_url").trimEnd('/'),
                    )
                )
            }
        }
    }

    suspend fun loadPublicIp(): String = withContext(Dispatchers.IO) {
        val json = JSONObject(httpGet("$baseUrl${AppConfig.ClientInfoPath}"))
        if (!json.optBoolean("success")) {
            throw IllegalStateException(json.optString("error", SpeedtestApiStrings.couldNotDetectPublicIp))
        }
        // A missing or blank "public_ip" yields "-" rather than an empty string.
        json.optString("public_ip", "-").ifBlank { "-" }
    }

    suspend fun startTest(serverId: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("server_id", serverId)
            .put("platform", "android")
            .toString()
        val json = JSONObject(httpPost("$baseUrl${AppConfig.TestStartPath}", body))
        if (!json.optBoolean("success")) {
            throw IllegalStateException(json.optString("error", SpeedtestApiStrings.couldNotStart))
        }
        // getString throws if "test_id" is absent, so a success reply without an id still fails.
        json.getString("test_id")
    }

    suspend fun finishTest(testId: String, metrics: SpeedtestMetrics) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("ping_ms", metrics.pingMs)
            .put("jitter_ms", metrics.jitterMs)
            .put("download_mbps", metrics.downloadMbps)
            .put("upload_mbps", metrics.uploadMbps)
            .toString()
        // The finish path carries an "{id}" placeholder that is replaced by testId, so a path such
        // as "/tests/{id}/finish" with id "42" becomes "/tests/42/finish".
        val json = JSONObject(httpPost("$baseUrl${AppConfig.TestFinishPath}".replace("{id}", testId), body))
        if (!json.optBoolean("success")) {
            throw IllegalStateException(json.optString("error", SpeedtestApiStrings.couldNotSave))
        }
    }

    private fun httpGet(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 8_000
        // A timeout surfaces as an exception thrown out of the calling suspend function.
        connection.readTimeout = 12_000
        connection.useCaches = false
        return readTextResponse(connection)
    }

    private fun httpPost(url: String, body: String): String {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 8_000
        connection.readTimeout = 12_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Content-Length is the UTF-8 byte count rather than the string length, so non-ASCII text
        // is counted correctly.
        connection.setRequestProperty("Content-Length", bytes.size.toString())
        // The body is written and the stream closed before readTextResponse asks for the response
        // code.
        BufferedOutputStream(connection.outputStream).use { out ->
            out.write(bytes)
        }
        return readTextResponse(connection)
    }

    private fun readTextResponse(connection: HttpURLConnection): String {
        // An error response may come without a body, in which case there is no error stream
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
        }
        val text = BufferedInputStream(stream).use { input ->
            input.readBytes().toString(Charsets.UTF_8)
        }
        if (connection.responseCode !in 200..299) {
            // The message is the server's body when it has one, else for example "HTTP 503".
            throw IllegalStateException(text.ifBlank { "HTTP ${connection.responseCode}" })
        }
        connection.disconnect()
        return text
    }
}
