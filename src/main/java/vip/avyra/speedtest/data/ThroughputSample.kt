/*
 * One cumulative byte count taken at a nanoTime instant.
 */
package vip.avyra.speedtest.data

internal data class ThroughputSample(val atNanos: Long, val bytes: Long)
