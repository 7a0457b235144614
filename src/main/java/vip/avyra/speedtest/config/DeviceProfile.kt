/*
 * Maps a screen size in dp and a TV flag to one of four fixed device profiles. The when branches
 * are checked in order, so the TV flag overrides any size, and width thresholds then choose
 * between tablet landscape, tablet portrait and phone. Gauge maximum and test durations always
 * come from AppConfig, while concurrency and layout sizes are fixed per branch.
 */
package vip.avyra.speedtest.config

import androidx.compose.ui.unit.dp

/**
 * Any non-TV width under 600 falls through to the phone profile, including zero or negative
 * values, since no input is validated.
 */
fun resolveAvyraDeviceProfile(
    widthDp: Int,
    heightDp: Int,
    isTv: Boolean
): AvyraDeviceProfile {
    // Square screens count as landscape; for example, 900x900 gives the tablet landscape profile.
    val isLandscape = widthDp >= heightDp

    return when {
        // TV screens up to 600dp high get the compact sizes
        isTv -> AvyraDeviceProfile(
            mode = AvyraDeviceMode.FireTvLandscape,
            gaugeMaxMbps = AppConfig.GaugeMaxMbps,
            downloadSeconds = AppConfig.DownloadSeconds,
            uploadSeconds = AppConfig.UploadSeconds,
            downloadConcurrency = 20,
            uploadConcurrency = 16,
            contentMaxWidth = if (heightDp <= 600) 1040.dp else 1180.dp,
            logoSize = if (heightDp <= 600) 72.dp else 96.dp,
            gaugeWidth = if (heightDp <= 600) 500.dp else 580.dp,
            gaugeHeight = if (heightDp <= 600) 248.dp else 300.dp,
            primaryPadding = if (heightDp <= 600) 20.dp else 28.dp,
            controlGap = if (heightDp <= 600) 10.dp else 14.dp,
            fontScale = if (heightDp <= 600) 0.95f else 1.05f,
            focusMode = AvyraFocusMode.Dpad
        )

        // Needs both a width of at least 840 and landscape, so a 900x1200 portrait screen fails
        // here and lands in the tablet portrait branch.
        widthDp >= 840 && isLandscape -> AvyraDeviceProfile(
            mode = AvyraDeviceMode.AndroidTabletLandscape,
            gaugeMaxMbps = AppConfig.GaugeMaxMbps,
            downloadSeconds = AppConfig.DownloadSeconds,
            uploadSeconds = AppConfig.UploadSeconds,
            downloadConcurrency = 20,
            uploadConcurrency = 16,
            contentMaxWidth = 1100.dp,
            logoSize = 112.dp,
            gaugeWidth = 620.dp,
            gaugeHeight = 310.dp,
            primaryPadding = 32.dp,
            controlGap = 16.dp,
            fontScale = 1.08f,
            focusMode = AvyraFocusMode.Touch
        )

        // Reached by any non-TV width of 600 or more that missed the landscape case, so a 700x500
        // landscape screen still gets the portrait tablet profile.
        widthDp >= 600 -> AvyraDeviceProfile(
            mode = AvyraDeviceMode.AndroidTabletPortrait,
            gaugeMaxMbps = AppConfig.GaugeMaxMbps,
            downloadSeconds = AppConfig.DownloadSeconds,
            uploadSeconds = AppConfig.UploadSeconds,
            downloadConcurrency = 20,
            uploadConcurrency = 16,
            contentMaxWidth = 720.dp,
            logoSize = 120.dp,
            gaugeWidth = 560.dp,
            gaugeHeight = 290.dp,
            primaryPadding = 28.dp,
            controlGap = 14.dp,
            fontScale = 1.12f,
            focusMode = AvyraFocusMode.Touch
        )

        else -> AvyraDeviceProfile(
            mode = AvyraDeviceMode.AndroidPhonePortrait,
            gaugeMaxMbps = AppConfig.GaugeMaxMbps,
            downloadSeconds = AppConfig.DownloadSeconds,
            uploadSeconds = AppConfig.UploadSeconds,
            downloadConcurrency = 16,
            uploadConcurrency = 12,
            contentMaxWidth = 430.dp,
            logoSize = 96.dp,
            gaugeWidth = 340.dp,
            gaugeHeight = 190.dp,
            primaryPadding = 16.dp,
            controlGap = 10.dp,
            fontScale = 1f,
            focusMode = AvyraFocusMode.Touch
        )
    }
}
