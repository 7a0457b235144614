/*
 * Holds the per-device settings built by resolveAvyraDeviceProfile: gauge scale, test durations
 * and concurrency counts, plus layout sizes, font scale and input focus mode.
 */
package vip.avyra.speedtest.config

import androidx.compose.ui.unit.Dp

data class AvyraDeviceProfile(
    val mode: AvyraDeviceMode,
    val gaugeMaxMbps: Int,
    val downloadSeconds: Int,
    val uploadSeconds: Int,
    val downloadConcurrency: Int,
    val uploadConcurrency: Int,
    val contentMaxWidth: Dp,
    val logoSize: Dp,
    val gaugeWidth: Dp,
    val gaugeHeight: Dp,
    val primaryPadding: Dp,
    val controlGap: Dp,
    val fontScale: Float,
    val focusMode: AvyraFocusMode
)
