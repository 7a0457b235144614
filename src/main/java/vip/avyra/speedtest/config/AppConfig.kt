/*
 * Central constants: service endpoint paths, default test durations in seconds and the gauge top
 * value that every device profile copies.
 */
package vip.avyra.speedtest.config

object AppConfig {
    const val BaseUrl = "https://service.example"
    const val ServersPath = "/api/servers"
    const val ClientInfoPath = "/api/client-info"
    const val TestStartPath = "/api/tests/start"
    const val TestFinishPath = "/api/tests/{id}/finish"
    const val DownloadSeconds = 10
    const val UploadSeconds = 10
    const val GaugeMaxMbps = 1000
}
