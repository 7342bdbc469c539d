// Stand-in for JavaSteam's cdn.Server: one SteamPipe content server from the server list.
package `in`.dragonbra.javasteam.steam.cdn

class Server(
    val protocol: ConnectionProtocol,
    val host: String?,
    val vHost: String?,
    val port: Int,
    val weightedLoad: Float,
    val useAsProxy: Boolean = false,
    val steamChinaOnly: Boolean = false,
    val allowedAppIds: List<Int> = emptyList(),
) {
    enum class ConnectionProtocol { HTTP, HTTPS }

    override fun toString() = "$protocol://$host:$port"
}
