/*
 * Stand-in for JavaSteam's SteamClient. Steam's network cannot be reached here, so this plays it
 * from a local description: a JSON file named by the system property `aura.steam.stand-in`.
 * Without that property connect() fails as an unreachable network would.
 *
 * {
 *   "keySeed": "any text",              // optional; depot keys and tokens are derived from it
 *   "qr": { "account": "alice", "approveAfterPolls": 3 },   // who approves QR sign-ins, and when
 *   "accounts": [ {
 *     "name": "alice", "password": "secret",
 *     "guard": "device" | "email" | "mobile" | "none",     // Steam Guard kind
 *     "code": "ABCDE",                   // the expected code for "device" or "email"
 *     "approveAfterPolls": 2,            // for "mobile": approved at this poll
 *     "id": 1,                           // optional account number in the SteamID (default: position + 1)
 *     "profile": { "personaName": "Alice", "avatarUrl": "https://..." },
 *     "packages": [ 1000 ],              // licences
 *     "playtime": { "10": 95 }           // minutes played per app
 *   } ],
 *   "packages": [ { "id": 1000, "apps": [ 10 ], "depots": [ 11 ] } ],
 *   "apps": [ {
 *     "id": 10, "name": "Game", "type": "game", "buildId": "7",
 *     "depots": [
 *       { "id": 11, "oslist": "windows", "language": "", "compression": "zstd" | "lzma" | "zip",
 *         "files": [ { "path": "game.exe", "contents": "text" },
 *                    { "path": "data/big.bin", "size": 3000000 },       // deterministic bytes
 *                    { "path": "saves", "directory": true } ] },
 *       { "id": 21, "fromApp": 20 }       // a depot shared from another app
 *     ] } ]
 * }
 *
 * Owned games are the apps of the account's packages. A depot's manifest is built from its files
 * (its id is derived from them), its chunks are compressed and encrypted with the depot key and
 * served with the manifest by a loopback HTTPS server whose address getServersForSteamPipe
 * returns; the client's configuration.httpClient trusts that server's certificate.
 */
package `in`.dragonbra.javasteam.steam.steamclient

import `in`.dragonbra.javasteam.rpc.service.Player
import `in`.dragonbra.javasteam.steam.authentication.SteamAuthentication
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import `in`.dragonbra.javasteam.steam.handlers.steamfriends.SteamFriends
import `in`.dragonbra.javasteam.steam.handlers.steamuser.SteamUser
import `in`.dragonbra.javasteam.types.SteamID
import java.io.IOException
import okhttp3.OkHttpClient

class SteamConfiguration(val httpClient: OkHttpClient)

class SteamClient(val configuration: SteamConfiguration = SteamConfiguration(StandInNetwork.trustingClient())) {
    @Volatile var isConnected = false
        private set

    @Volatile internal var account: StandInNetwork.Account? = null

    val steamID: SteamID? get() = account?.let(StandInNetwork::steamId)

    val authentication = SteamAuthentication()

    private val handlers = listOf(SteamUser(this), SteamApps(this), SteamContent(this), SteamFriends(this), Player(this))

    fun connect() {
        if (System.getProperty(StandInNetwork.PROPERTY).isNullOrBlank()) throw IOException("Steam network unreachable")
        StandInNetwork.description()
        isConnected = true
    }

    fun disconnect() {
        isConnected = false
        account = null
    }

    fun <T : Any> getHandler(type: Class<T>): T? = handlers.firstOrNull(type::isInstance)?.let(type::cast)

    internal fun requireAccount(): StandInNetwork.Account {
        if (!isConnected) throw IOException("Not connected to Steam")
        return account ?: throw IllegalStateException("Not logged on")
    }
}
