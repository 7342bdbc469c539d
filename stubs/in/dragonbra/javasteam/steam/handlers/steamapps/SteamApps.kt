// Stand-in for JavaSteam's SteamApps handler with awaitable jobs: licences, PICS product info and
// depot keys, answered by the stand-in network for the signed-in account.
package `in`.dragonbra.javasteam.steam.handlers.steamapps

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.steam.steamclient.StandInNetwork
import `in`.dragonbra.javasteam.types.AsyncJobMultiple
import kotlinx.coroutines.Deferred

class SteamApps internal constructor(private val client: SteamClient) {
    /** The licences of the signed-in account (Steam sends them after logon). */
    fun getLicenses(): Deferred<List<License>> = StandInNetwork.job {
        val account = client.requireAccount()
        // Access tokens here are derived from the account name, package id and key seed instead of
        // being issued by Steam.
        account.packages.map { License(it, StandInNetwork.accessToken(account, it)) }
    }

    fun picsGetProductInfo(apps: Iterable<PICSRequest>, packages: Iterable<PICSRequest>): Deferred<AsyncJobMultiple.ResultSet<PICSProductInfoCallback>> =
        StandInNetwork.job {
            val account = client.requireAccount()
            val network = StandInNetwork.description()
            val appInfo = apps.associate { it.id to network.appInfo(it.id) }
            // Package info needs the licence's access token.
            val packageInfo = packages.associate {
                it.id to network.packageInfo(it.id)?.takeIf { _ -> it.accessToken == StandInNetwork.accessToken(account, it.id) }
            }
            val callback = PICSProductInfoCallback(
                apps = appInfo.filterValues { it != null }.mapValues { (id, kv) -> PICSProductInfo(id, kv!!) },
                packages = packageInfo.filterValues { it != null }.mapValues { (id, kv) -> PICSProductInfo(id, kv!!) },
                unknownApps = appInfo.filterValues { it == null }.keys.toList(),
                unknownPackages = packageInfo.filterValues { it == null }.keys.toList(),
            )
            // This is always a single callback holding every answer, marked complete. JavaSteam's
            // ResultSet can gather several callbacks as Steam's replies come in.
            AsyncJobMultiple.ResultSet(complete = true, failed = false, results = listOf(callback))
        }

    fun getDepotDecryptionKey(depotId: Int, appId: Int): Deferred<DepotKeyCallback> = StandInNetwork.job {
        val account = client.requireAccount()
        if (StandInNetwork.description().owns(account, appId, depotId)) {
            DepotKeyCallback(EResult.OK, depotId, StandInNetwork.depotKey(depotId))
        } else {
            DepotKeyCallback(EResult.AccessDenied, depotId, ByteArray(0))
        }
    }
}
