package vip.avyra.speedtest.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import stubs.AvyraStub
import vip.avyra.speedtest.config.resolveAvyraDeviceProfile

class SpeedtestEngineTest {
    private val engine = SpeedtestEngine()
    /**
     * 411x891 resolves to a phone profile. Both durations are cut to 1 s to keep the tests short.
     */
    private val profile = resolveAvyraDeviceProfile(411, 891, false).copy(downloadSeconds = 1, uploadSeconds = 1)
    private val ignore: (Double, Float) -> Unit = { _, _ -> }

    @Test
    fun measuresPingAndJitter() = runBlocking {
        val (ping, jitter) = engine.measurePing(agent(withWebSockets), ignore)
        // Only range checks are made, since real timings vary.
        assertTrue(ping >= 0.0 && jitter >= 0.0 && jitter.isFinite())
    }

    @Test
    fun measuresOverWebSocket() = runBlocking(Dispatchers.IO) {
        assertTrue(measureDownloadWebSocket(profile, agent(withWebSockets), ignore) > 0.0)
        assertTrue(measureUploadWebSocket(profile, agent(withWebSockets), ignore) > 0.0)
    }

    @Test
    fun fallsBackToHttpWithoutTheAgentsWebSocket() = runBlocking {
        // 0.0 is what the WebSocket download returns when the agent has no WebSocket endpoint.
        assertTrue(measureDownloadWebSocket(profile, agent(withoutWebSockets), ignore) == 0.0)
        assertTrue(engine.measureDownload(agent(withoutWebSockets), profile, ignore) > 0.0)
        assertTrue(engine.measureUpload(agent(withoutWebSockets), profile, ignore) > 0.0)
    }

    private fun agent(stub: AvyraStub) = "http://127.0.0.1:${stub.listeningPort}/agents/ams-1"

    companion object {
        private val withWebSockets = AvyraStub(0)
        private val withoutWebSockets = AvyraStub(0, webSockets = false)

        @JvmStatic @BeforeClass fun start() = listOf(withWebSockets, withoutWebSockets).forEach { it.start(0, false) }

        @JvmStatic @AfterClass fun stop() = listOf(withWebSockets, withoutWebSockets).forEach { it.stop() }
    }
}
