/*
 * Holds one test's ping, jitter, download and upload results; unmeasured values default to NaN.
 */
package vip.avyra.speedtest.data

data class SpeedtestMetrics(
    val pingMs: Double = Double.NaN,
    val jitterMs: Double = Double.NaN,
    val downloadMbps: Double = Double.NaN,
    val uploadMbps: Double = Double.NaN,
)
