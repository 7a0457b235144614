/*
 * Checks small rules that need no device: how screen size and TV mode pick a device profile, that
 * the throughput accumulator caps speed at its maximum, and that a WebSocket connect throws when
 * the server answers with plain HTTP.
 */
package vip.avyra.speedtest.data

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import vip.avyra.speedtest.config.AvyraDeviceMode
import vip.avyra.speedtest.config.AvyraFocusMode
import vip.avyra.speedtest.config.resolveAvyraDeviceProfile

class RulesTest {
    @Test
    fun deviceProfiles() {
        // A TV resolves to landscape even when its reported size is portrait.
        val tv = resolveAvyraDeviceProfile(400, 900, isTv = true)
        assertEquals(AvyraDeviceMode.FireTvLandscape, tv.mode)
        assertEquals(AvyraFocusMode.Dpad, tv.focusMode)
        assertEquals(AvyraDeviceMode.AndroidTabletLandscape, resolveAvyraDeviceProfile(840, 840, false).mode)
        assertEquals(AvyraDeviceMode.AndroidTabletPortrait, resolveAvyraDeviceProfile(900, 1200, false).mode)
        // Width 700 with height 400 still resolves to tablet portrait.
        assertEquals(AvyraDeviceMode.AndroidTabletPortrait, resolveAvyraDeviceProfile(700, 400, false).mode)
        val phone = resolveAvyraDeviceProfile(599, 900, false)
        assertEquals(AvyraDeviceMode.AndroidPhonePortrait, phone.mode)
        // The phone profile downloads over 16 parallel streams.
        assertEquals(16, phone.downloadConcurrency)
    }

    @Test
    fun throughputIsCappedAtTheGaugeMaximum() {
        val accumulator = ThroughputAccumulator(10_000L, 50.0, smoothing = 1.0)
        accumulator.add(0L)
        Thread.sleep(100)
        // 1,000,000,000 bytes in about 0.1 s is roughly 80,000 Mbps, so reading exactly 50 shows
        // the cap at work.
        assertEquals(50.0, accumulator.add(1_000_000_000L).mbps, 0.0)
        assertEquals(50.0, accumulator.finalMbps(), 0.0)
    }

    @Test
    fun aWebSocketHandshakeTheServerRefusesFails() {
        val server = fakeServer(200, "no upgrade here")
        try {
            // The fake answers 200 rather than 101, so the handshake check throws IOException.
            assertThrows(IOException::class.java) { RawWebSocket.connect(server.url.replace("http", "ws") + "/ws-download") }
        } finally {
            server.stop(0)
        }
    }
}
