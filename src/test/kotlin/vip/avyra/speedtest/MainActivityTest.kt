package vip.avyra.speedtest

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import java.net.ServerSocket
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AvyraStub
import vip.avyra.speedtest.data.SpeedtestStage
import vip.avyra.speedtest.ui.SpeedtestStrings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun picksAServerAndRunsATestThatTheApiSaves() {
        val stub = AvyraStub(0).apply { start(0, false) }
        try {
            launch("http://127.0.0.1:${stub.listeningPort}")
            // Waits until the two-server message appears, meaning the list has loaded.
            Screen.waitWhile { SpeedtestStrings.serversAvailable(2) !in Screen.texts() }
            assertTrue("${SpeedtestStrings.publicIp}: 127.0.0.1" in Screen.texts())
            Screen.tap(SpeedtestStrings.changeServer)
            Screen.tap("Madrid Spain")
            assertTrue("${SpeedtestStrings.server}: Madrid Spain" in Screen.texts())
            Screen.tap(SpeedtestStrings.startTest)
            // The run has ended once the measuring label is gone from the button.
            Screen.waitWhile { SpeedtestStrings.measuring in Screen.texts() }
            // Printing every text on failure shows which stage or error the screen reached.
            assertTrue(Screen.texts().toString(), SpeedtestStrings.doneSaved in Screen.texts())
            val saved = stub.results.values.single()
            assertTrue(saved.getDouble("download_mbps") > 0.0 && saved.getDouble("upload_mbps") > 0.0)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun anUnreachableApiShowsTheErrorAndKeepsStartUsable() {
        // Binds a free port and releases it at once, so connecting there is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        launch("http://127.0.0.1:$closedPort")
        Screen.waitWhile { SpeedtestStrings.couldNotLoadServers !in Screen.texts() }
        assertTrue(SpeedtestStrings.stage(SpeedtestStage.Error) in Screen.texts())
        // The absence of Disabled semantics means the button is still enabled after the error.
        assertFalse(SemanticsProperties.Disabled in Screen.node(SpeedtestStrings.startTest).config)
        Screen.tap(SpeedtestStrings.startTest)
        // No server could load, so tapping start only shows the select-server prompt.
        assertTrue(SpeedtestStrings.selectServer in Screen.texts())
    }

    private fun launch(apiBaseUrl: String) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent().putExtra(MainActivity.EXTRA_API_BASE_URL, apiBaseUrl),
    ).setup()
}
