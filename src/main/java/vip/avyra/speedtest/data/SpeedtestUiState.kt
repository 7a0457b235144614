/*
 * Holds one immutable view of speed-test screen state, defaulting to idle with no servers and zero
 * speed.
 */
package vip.avyra.speedtest.data

data class SpeedtestUiState(
    val servers: List<SpeedtestServer> = emptyList(),
    val selectedIndex: Int = 0,
    val stage: SpeedtestStage = SpeedtestStage.Idle,
    val message: String = "",
    val speedMbps: Double = 0.0,
    val progress: Float = 0f,
    val metrics: SpeedtestMetrics = SpeedtestMetrics(),
    val isRunning: Boolean = false,
    val publicIp: String = "-"
) {
    /**
     * Null when selectedIndex falls outside servers.
     */
    val selectedServer: SpeedtestServer? get() = servers.getOrNull(selectedIndex)
}
