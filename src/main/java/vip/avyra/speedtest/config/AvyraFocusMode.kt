/*
 * Input style: only the TV profile uses Dpad, and every other profile uses Touch.
 */
package vip.avyra.speedtest.config

enum class AvyraFocusMode {
    Touch,
    Dpad
}
