/*
 * Layout modes; resolveAvyraDeviceProfile picks one from screen width, orientation and the TV
 * flag.
 */
package vip.avyra.speedtest.config

enum class AvyraDeviceMode {
    AndroidPhonePortrait,
    AndroidTabletPortrait,
    AndroidTabletLandscape,
    FireTvLandscape
}
