package aura.obfuscated

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import kotlinx.coroutines.Deferred

/**
 * What the licence and PICS requests need from one signed-in Steam connection. steamSession is
 * the saved session it was signed in with; loginResult completes with the logon result.
 */
internal class LicenseSession(
    val client: SteamClient,
    val steamSession: SteamSession?,
    val loginResult: Deferred<EResult>,
) {
    val steamApps: SteamApps = requireNotNull(client.getHandler(SteamApps::class.java))
    val requester = LicenseRequester(steamApps)
}

/** Fetches the account's licences, which Steam sends after logon. */
internal class LicenseRequester(private val steamApps: SteamApps) {
    suspend fun awaitLicenses(): List<License> = steamApps.getLicenses().await()
}
