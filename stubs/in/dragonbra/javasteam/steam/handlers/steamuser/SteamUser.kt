// Stand-in for JavaSteam's SteamUser handler: logs on with a refresh token from a sign-in.
package `in`.dragonbra.javasteam.steam.handlers.steamuser

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.steam.steamclient.StandInNetwork
import kotlinx.coroutines.Deferred

class LogOnDetails(
    val username: String,
    val accessToken: String,
)

class SteamUser internal constructor(private val client: SteamClient) {
    fun logOn(details: LogOnDetails): Deferred<EResult> = StandInNetwork.job {
        check(client.isConnected) { "Not connected" }
        val account = StandInNetwork.description().accounts.firstOrNull { it.name.equals(details.username, ignoreCase = true) }
        if (account == null || StandInNetwork.refreshToken(account) != details.accessToken) {
            EResult.Expired
        } else {
            client.account = account
            EResult.OK
        }
    }

    /**
     * Only clears the account here. JavaSteam's logOff also sends a log-off message to Steam.
     */
    fun logOff() {
        client.account = null
    }
}
