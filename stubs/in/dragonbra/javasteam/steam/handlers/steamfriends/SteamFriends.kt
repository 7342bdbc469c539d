// Stand-in for JavaSteam's SteamFriends handler: the signed-in account's persona (name, avatar).
package `in`.dragonbra.javasteam.steam.handlers.steamfriends

import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.steam.steamclient.StandInNetwork
import kotlinx.coroutines.Deferred

class PersonaState(
    val name: String,
    val avatarUrl: String,
)

class SteamFriends internal constructor(private val client: SteamClient) {
    /**
     * Answers at once from local account data, without asking Steam.
     */
    fun requestPersona(): Deferred<PersonaState> = StandInNetwork.job {
        val account = client.requireAccount()
        PersonaState(account.personaName, account.avatarUrl)
    }
}
