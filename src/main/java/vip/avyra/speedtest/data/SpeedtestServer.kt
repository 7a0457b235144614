/*
 * Describes one test server, with its location fields and a readable label built from them.
 */
package vip.avyra.speedtest.data

data class SpeedtestServer(
    val id: String,
    val avyraServerId: Int,
    val name: String,
    val countryCode: String,
    val countryName: String,
    val city: String,
    val flagEmoji: String,
    val publicIp: String,
    val speedtestUrl: String,
) {
    /**
     * Uses name when city is blank, then drops blank parts, so an empty flag yields "Berlin
     * Germany" with no leading space.
     */
    val displayName: String
        get() = listOf(flagEmoji, city.ifBlank { name }, countryName)
            .filter { it.isNotBlank() }
            .joinToString(" ")
}
