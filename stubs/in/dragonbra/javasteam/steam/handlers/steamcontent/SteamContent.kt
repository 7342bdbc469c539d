// Stand-in for JavaSteam's SteamContent handler: the CDN server list (the stand-in's loopback
// HTTPS server), CDN auth tokens and manifest request codes for the signed-in account.
package `in`.dragonbra.javasteam.steam.handlers.steamcontent

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.cdn.Server
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.steam.steamclient.StandInNetwork
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class SteamContent internal constructor(private val client: SteamClient) {
    fun getServersForSteamPipe(parentScope: CoroutineScope): Deferred<List<Server>> = StandInNetwork.job {
        client.requireAccount()
        listOf(Server(Server.ConnectionProtocol.HTTPS, StandInNetwork.CDN_HOST, StandInNetwork.CDN_HOST, StandInNetwork.cdnPort(), weightedLoad = 0f))
    }

    fun getCDNAuthToken(appId: Int, depotId: Int, hostName: String?, parentScope: CoroutineScope): Deferred<CDNAuthToken> = StandInNetwork.job {
        val account = client.requireAccount()
        if (!StandInNetwork.description().owns(account, appId, depotId)) {
            CDNAuthToken(EResult.AccessDenied, "", Date())
        } else {
            val expiry = System.currentTimeMillis() + 3_600_000L
            CDNAuthToken(EResult.OK, StandInNetwork.issueCdnToken(account, depotId, expiry), Date(expiry))
        }
    }

    /** 0 when the account has no licence for the depot. */
    fun getManifestRequestCode(depotId: Int, appId: Int, manifestId: Long, dispatcherScope: CoroutineScope): Deferred<Long> = StandInNetwork.job {
        val account = client.requireAccount()
        if (StandInNetwork.description().owns(account, appId, depotId)) StandInNetwork.requestCode(account, depotId, manifestId) else 0L
    }
}
