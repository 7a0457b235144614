/*
 * Measures ping, jitter, download and upload speed against an agent reached over HTTP, with the
 * per-device settings taken from an AvyraDeviceProfile. Download and upload each try a WebSocket
 * run of at most three seconds first and fall back to HTTP workers only when that run yields 0
 * Mbps, which is also what any failure in it maps to. The HTTP download shares one
 * ThroughputAccumulator between its workers and a progress reporter, while HTTP upload runs a
 * timed loop of fixed-size POSTs. Each result is reported in megabits per second, and progress
 * goes to the caller's callback along the way.
 */
package vip.avyra.speedtest.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.avyra.speedtest.config.AvyraDeviceMode
import vip.avyra.speedtest.config.AvyraDeviceProfile

class SpeedtestEngine {
  suspend fun measurePing(
    agentUrl: String,
    onProgress: (currentMbps: Double, progress: Float) -> Unit,
  ): Pair<Double, Double> = withContext(Dispatchers.IO) {
    // Returns the lowest of three timed requests as the ping and the mean distance from it as the
    // jitter, both in ms; for example, samples 20, 25 and 30 give 20 and (0+5+10)/3 = 5.
    val samples = mutableListOf<Double>()
    val sampleCount = 3
    // The warm-up request is untimed and any failure in it is ignored, so connection setup does
    // not count in the first sample.
    runCatching { httpGetBytes("$agentUrl/ping?warmup=${System.nanoTime()}").close() }
    repeat(sampleCount) { index ->
      val start = System.currentTimeMillis()
      httpGetBytes("$agentUrl/ping?t=${System.nanoTime()}").close()
      val elapsed = (System.currentTimeMillis() - start).toDouble()
      samples.add(elapsed)
      // Progress climbs from 0.08 in three equal steps to 0.22 (about 0.127, 0.173, 0.22), and no
      // speed is reported yet.
      onProgress(0.0, 0.08f + ((index + 1).toFloat() / sampleCount) * 0.14f)
    }
    val min = samples.minOrNull() ?: samples.average()
    val jitter = samples.map { abs(it - min) }.average()
    min to jitter
  }

  suspend fun measureDownload(
    agentUrl: String,
    profile: AvyraDeviceProfile,
    onProgress: (currentMbps: Double, progress: Float) -> Unit,
  ): Double = withContext(Dispatchers.IO) {
    val wsMbps = measureDownloadWebSocket(profile, agentUrl, onProgress)
    // A zero from the WebSocket run, whether from no data or from a caught exception, sends the
    // measurement to HTTP.
    if (wsMbps > 0.0) wsMbps else measureDownloadHttp(profile, agentUrl, onProgress)
  }

  private suspend fun measureDownloadHttp(
    agentUrl: String,
    profile: AvyraDeviceProfile,
    onProgress: (currentMbps: Double, progress: Float) -> Unit,
  ): Double = withContext(Dispatchers.IO) {
    val accumulator = ThroughputAccumulator(profile.downloadSeconds * 1000L, profile.gaugeMaxMbps.toDouble())
    // coroutineScope returns only after the reporter and every worker have finished, so the final
    // snapshot below sees all the bytes.
    coroutineScope {
      // Reports the running throughput until the measurement window closes.
      launch {
        while (isActive && !accumulator.isDone()) {
          // Adding zero bytes is used here only to read the current snapshot.
          val snapshot = accumulator.add(0L)
          onProgress(snapshot.mbps, snapshot.progress)
          delay(120)
        }
      }
      repeat(profile.downloadConcurrency) {
        launch {
          // Phones read 128 KiB at a time and other devices 1 MiB.
          val buffer = ByteArray(if (profile.isMobileOptimized) 128 * 1024 else 1024 * 1024)
          while (isActive && !accumulator.isDone()) {
            // Each worker opens a new request whenever the previous stream ends before the window
            // closes.
            httpGetBytes("$agentUrl/download?bytes=${profile.downloadBytes}&t=${System.nanoTime()}").use { stream ->
              while (!accumulator.isDone()) {
                val read = stream.read(buffer)
                if (read <= 0) break
                accumulator.add(read.toLong())
              }
            }
          }
        }
      }
    }
    // The final speed is capped at the gauge maximum.
    accumulator.add(0L).mbps.coerceAtMost(profile.gaugeMaxMbps.toDouble())
  }

  suspend fun measureUpload(
    agentUrl: String,
    profile: AvyraDeviceProfile,
    onProgress: (currentMbps: Double, progress: Float) -> Unit,
  ): Double = withContext(Dispatchers.IO) {
    val wsMbps = measureUploadWebSocket(profile, agentUrl, onProgress)
    if (wsMbps > 0.0) wsMbps else measureUploadHttp(agentUrl, profile, onProgress)
  }

  private suspend fun measureUploadHttp(
    agentUrl: String,
    profile: AvyraDeviceProfile,
    onProgress: (currentMbps: Double, progress: Float) -> Unit,
  ): Double {
    // One 4 MiB random payload is reused by every POST, and each completed POST counts its full
    // size.
    val payload = ByteArray(4 * 1024 * 1024).also(Random::nextBytes)
    return vip.avyra.speedtest.data.timedThroughput(profile.uploadSeconds * 1000L, profile.uploadConcurrency, onProgress) {
      httpPostBytes("$agentUrl/upload?t=${System.nanoTime()}", payload)
      payload.size.toLong()
    }.coerceAtMost(profile.gaugeMaxMbps.toDouble())
  }

  private suspend fun measureDownloadWebSocket(
    agentUrl: String,
    profile: AvyraDeviceProfile,
    onProgress: (currentMbps: Double, progress: Float) -> Unit,
  ): Double = withContext(Dispatchers.IO) {
    runCatching {
      val wsUrl = "${agentUrl.replaceFirst("http", "ws")}/ws?bytes=${profile.downloadBytes}&chunk=${0x20000}&t=${System.nanoTime()}"
      val connection = RawWebSocket.connect(wsUrl)
      val socket = connection.inputStream
      var total = 0L
      val start = System.currentTimeMillis()
      // The window is the profile's download time but never more than 3 s.
      val until = start + minOf(profile.downloadSeconds.toLong(), 3L) * 1000L
      val buffer = ByteArray(0x20000)
      var lastProgress = start
      socket.use {
        while (System.currentTimeMillis() < until) {
          val read = it.read(buffer)
          if (read <= 0) break
          total += read
          val now = System.currentTimeMillis()
          // Progress is throttled to once per 120 ms and sent only for the phone profile, starting
          // at 0.24 and rising by at most 0.3.
          if (now - lastProgress >= 120) {
            lastProgress = now
            if (profile.isMobileOptimized) {
              val elapsed = maxOf((now - start).toDouble() / 1000.0, 0.05)
              onProgress((total.toDouble() * 8.0 / elapsed) / 1_000_000.0, 0.24f + ((elapsed / minOf(profile.downloadSeconds.toDouble(), 3.0)).toFloat()).coerceIn(0f, 0.3f))
            }
          }
        }
      }
      connection.close()
      // The 0.05 s floor keeps a near-instant run from dividing by zero; for example, 12,500,000
      // bytes in 2 s give 100,000,000 bits / 2 / 1,000,000 = 50 Mbps.
      val elapsed = maxOf((System.currentTimeMillis() - start).toDouble() / 1000.0, 0.05)
      // No bytes read gives 0, which triggers the HTTP fallback.
      if (total > 0L) (total.toDouble() * 8.0) / elapsed / 1_000_000.0 else 0.0
    }.getOrElse { 0.0 }
  }

  private suspend fun measureUploadWebSocket(
    agentUrl: String,
    profile: AvyraDeviceProfile,
    onProgress: (currentMbps: Double, progress: Float) -> Unit,
  ): Double = withContext(Dispatchers.IO) {
    runCatching {
      val conn = RawWebSocket.connect("${agentUrl.replaceFirst("http", "ws")}/ws-upload?bytes=4194304&t=${System.nanoTime()}")
      var total = 0L
      val start = System.currentTimeMillis()
      val until = start + minOf(profile.uploadSeconds.toLong(), 3L) * 1000L
      val bytes = ByteArray(0x20000)
      while (System.currentTimeMillis() < until) {
        // Bytes are counted once sendBinary returns, in 128 KiB frames.
        conn.sendBinary(bytes)
        total += bytes.size
        // After the first 120 ms this check passes on every frame, since it measures from the
        // start rather than from the last report.
        if (System.currentTimeMillis() - start >= 120) {
          val elapsed = maxOf((System.currentTimeMillis() - start).toDouble() / 1000.0, 0.05)
          if (profile.isMobileOptimized) {
            // Upload progress starts at 0.42 and rises by at most 0.4.
            onProgress((total.toDouble() * 8.0 / elapsed) / 1_000_000.0, 0.42f + ((elapsed / minOf(profile.uploadSeconds.toDouble(), 3.0)).toFloat()).coerceIn(0f, 0.4f))
          }
        }
      }
      conn.close()
      val elapsed = maxOf((System.currentTimeMillis() - start).toDouble() / 1000.0, 0.05)
      (total.toDouble() * 8.0) / elapsed / 1_000_000.0
    }.getOrElse { 0.0 }
  }

  private suspend fun timedThroughput(
    durationMs: Long,
    workers: Int,
    onProgress: (currentMbps: Double, progress: Float) -> Unit,
    transfer: suspend () -> Long,
  ): Double = withContext(Dispatchers.IO) {
    var totalBytes = 0L
    val start = System.currentTimeMillis()
    val until = start + durationMs
    var last = start
    val lock = Any()
    coroutineScope {
      repeat(workers) {
        launch {
          // A transfer that starts before the deadline may finish after it, and the elapsed time
          // below is taken afterwards, so that overrun is included.
          while (System.currentTimeMillis() < until) {
            val bytes = transfer()
            // The workers run in parallel, so the shared counters change under one lock.
            synchronized(lock) {
              totalBytes += bytes
              val now = System.currentTimeMillis()
              if (now - last >= 120) {
                val elapsed = maxOf((now - start).toDouble() / 1000.0, 0.05)
                // Progress here carries the speed only, with a fraction of 0.
                onProgress((totalBytes.toDouble() * 8.0 / elapsed) / 1_000_000.0, 0f)
                last = now
              }
            }
          }
        }
      }
    }
    val elapsed = maxOf((System.currentTimeMillis() - start).toDouble() / 1000.0, 0.05)
    (totalBytes.toDouble() * 8.0) / elapsed / 1_000_000.0
  }

  private fun httpGetBytes(url: String): BufferedInputStream {
    val conn = openConnection(url).apply {
      requestMethod = "GET"
    }
    // The caller owns the returned stream and must close it.
    return BufferedInputStream(conn.inputStream)
  }

  private fun httpPostBytes(url: String, payload: ByteArray) {
    val conn = openConnection(url).apply {
      requestMethod = "POST"
      doOutput = true
      setRequestProperty("Content-Type", "application/octet-stream")
      setRequestProperty("Content-Length", payload.size.toString())
    }
    BufferedOutputStream(conn.outputStream).use { output ->
      output.write(payload)
    }
    // The response body is read in full before disconnecting, so the request completes before the
    // next POST begins.
    conn.inputStream.use { it.readBytes() }
    conn.disconnect()
  }

  fun openConnection(url: String): HttpURLConnection {
    // Connect times out after 6 s and reads after 16 s, and caches are off so every request
    // reaches the agent.
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 6000
    conn.readTimeout = 16000
    conn.useCaches = false
    conn.setRequestProperty("Connection", "keep-alive")
    return conn
  }
}

// Read by the private download forms above: phones use the smaller reads and requests.
private val AvyraDeviceProfile.isMobileOptimized get() = mode == AvyraDeviceMode.AndroidPhonePortrait
/**
 * Phones request 25 MiB (26,214,400 bytes) per download and other devices 100 MiB.
 */
private val AvyraDeviceProfile.downloadBytes get() = (if (isMobileOptimized) 25L else 100L) * 1024 * 1024
