// Stand-in for JavaSteam's Player service: owned games, with awaitable answers.
package `in`.dragonbra.javasteam.rpc.service

import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Request
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Response
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.steam.steamclient.StandInNetwork
import kotlinx.coroutines.Deferred

class Player internal constructor(private val client: SteamClient) {
    fun getOwnedGames(request: CPlayer_GetOwnedGames_Request): Deferred<CPlayer_GetOwnedGames_Response> = StandInNetwork.job {
        client.requireAccount()
        val network = StandInNetwork.description()
        val account = network.accounts.firstOrNull { StandInNetwork.steamId(it).convertToUInt64() == request.steamid }
        val games = account?.let(network::ownedApps).orEmpty().map {
            CPlayer_GetOwnedGames_Response.Game(it.id, if (request.includeAppinfo) it.name else "", account?.playtime?.get(it.id) ?: 0)
        }
        CPlayer_GetOwnedGames_Response(games)
    }
}
