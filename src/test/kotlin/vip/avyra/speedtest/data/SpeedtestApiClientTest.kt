package vip.avyra.speedtest.data

import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import stubs.AvyraStub

class SpeedtestApiClientTest {
    private val client = SpeedtestApiClient("http://127.0.0.1:${stub.listeningPort}")

    @Test
    fun loadsServersAndPublicIp() = runBlocking {
        val servers = client.loadServers()
        assertEquals(listOf("ams-1", "mad-1"), servers.map { it.id })
        assertEquals("Amsterdam Netherlands", servers[0].displayName)
        // Each server's speed-test URL is the API base plus /agents/ and the server id.
        assertEquals("http://127.0.0.1:${stub.listeningPort}/agents/ams-1", servers[0].speedtestUrl)
        assertEquals("127.0.0.1", client.loadPublicIp())
    }

    @Test
    fun startsAndFinishesATest() = runBlocking {
        val id = client.startTest("mad-1")
        // The saved record reads 1.5 back as jitter_ms and 300.0 as download_mbps.
        client.finishTest(id, SpeedtestMetrics(12.0, 1.5, 300.0, 80.0))
        val saved = stub.results.getValue(id)
        assertEquals(300.0, saved.getDouble("download_mbps"), 0.0)
        assertEquals(1.5, saved.getDouble("jitter_ms"), 0.0)
    }

    @Test
    fun theApisErrorTextIsTheMessage() = runBlocking {
        // The API's error text passes through unchanged as the message.
        assertEquals("Unknown server: nowhere", failure { client.startTest("nowhere") })
        assertEquals("Unknown test: t-0", failure { client.finishTest("t-0", SpeedtestMetrics(1.0, 1.0, 1.0, 1.0)) })
    }

    @Test
    fun eachCallFallsBackToItsOwnTextWithoutAnErrorText() = runBlocking {
        // A 200 answer with success false and no error text.
        val server = fakeServer(200, """{"success":false}""")
        val failing = SpeedtestApiClient(server.url)
        try {
            assertEquals(SpeedtestApiStrings.couldNotLoadServers, failure { failing.loadServers() })
            assertEquals(SpeedtestApiStrings.couldNotDetectPublicIp, failure { failing.loadPublicIp() })
            assertEquals(SpeedtestApiStrings.couldNotStart, failure { failing.startTest("ams-1") })
            assertEquals(SpeedtestApiStrings.couldNotSave, failure { failing.finishTest("t", SpeedtestMetrics(1.0, 1.0, 1.0, 1.0)) })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aFailedStatusGivesItsBodyOrItsCode() = runBlocking {
        // For a failed status, the body becomes the message; an empty body gives "HTTP" plus the
        // code.
        for ((status, body, message) in listOf(Triple(503, "down for maintenance", "down for maintenance"), Triple(500, "", "HTTP 500"))) {
            val server = fakeServer(status, body)
            try {
                assertEquals(message, failure { SpeedtestApiClient(server.url).loadServers() })
            } finally {
                server.stop(0)
            }
        }
    }

    private suspend fun failure(call: suspend () -> Unit): String? =
        runCatching { call() }.exceptionOrNull().let { (it as IllegalStateException).message }

    companion object {
        private val stub = AvyraStub(0)

        @JvmStatic @BeforeClass fun start() = stub.start(0, false)

        @JvmStatic @AfterClass fun stop() = stub.stop()
    }
}
