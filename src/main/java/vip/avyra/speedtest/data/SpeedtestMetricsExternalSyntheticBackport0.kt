/*
 * Declares an empty class with no fields, methods or behavior of its own.
 */
package vip.avyra.speedtest.data

class `SpeedtestMetrics$$ExternalSyntheticBackport0`
