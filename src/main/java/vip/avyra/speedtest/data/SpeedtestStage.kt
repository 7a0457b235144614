/*
 * Names each state a speed test run can report, including Idle, Done and Error.
 */
package vip.avyra.speedtest.data

enum class SpeedtestStage {
    Idle,
    LoadingServers,
    Ping,
    Download,
    Upload,
    Saving,
    Done,
    Error,
}
