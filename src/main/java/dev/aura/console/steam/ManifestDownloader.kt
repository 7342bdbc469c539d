package dev.aura.console.steam

import aura.obfuscated.CdnDepotClient
import aura.obfuscated.SteamDepotPlan
import `in`.dragonbra.javasteam.steam.cdn.Server
import `in`.dragonbra.javasteam.types.DepotManifest

internal class ManifestDownloader(
    private val depotClient: CdnDepotClient,
    private val plan: SteamDepotPlan,
    private val manifestGid: Long,
    private val buffer: ByteArray,
) {
    /**
     * version carries manifestGid, while the manifest id comes from plan.manifest. The same
     * buffer is passed to the client on every call.
     */
    suspend operator fun invoke(server: Server, authToken: String?): DepotManifest = depotClient.downloadManifest(
        depotId = plan.id,
        manifestId = plan.manifest,
        version = manifestGid,
        server = server,
        filenameKey = buffer,
        authToken = authToken,
    )
}
