/*
 * Smoothed Mbps and progress fraction returned by each add call.
 */
package vip.avyra.speedtest.data

internal data class ThroughputSnapshot(val mbps: Double, val progress: Float)
