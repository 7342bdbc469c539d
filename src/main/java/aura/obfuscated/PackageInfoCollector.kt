/*
 * Builds the account's content entitlements from its licenses. Licenses must load within 45
 * seconds. They are deduplicated by package ID and queried through PICS in batches, each batch
 * limited to 30 seconds and each request carrying its license's access token. The session's
 * account is verified before resolving.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest
import kotlinx.coroutines.withTimeout

internal class PackageInfoCollector(
    private val steamId: Long?,
    private val session: LicenseSession,
) {
    suspend operator fun invoke(): SteamContentEntitlements {
        val licenses = withTimeout(45_000L) {
            LicenseLoader(session).invoke()
        }
        // For example, 120 distinct packages are sent as batches of 50, 50 and 20.
        val appPackages = licenses
            .distinctBy { it.packageID }
            .chunked(PICS_CHUNK_SIZE)
            .flatMap { chunk ->
                val callback = withTimeout(30_000L) {
                    PicsProductInfoFetch(session, chunk.map { license ->
                        PICSRequest(license.packageID).apply {
                            accessToken = license.accessToken
                        }
                    }).invoke()
                }
                callback.results.flatMap { result ->
                    result.packages.map { (packageId, packageInfo) -> packageId to packageInfo.keyValues }
                }
            }
            .toMap()
        val activeSession = session.steamSession
        val expectedSteamId = steamId
        // This check runs after the slow fetches, so data gathered while the session moved to
        // another account is rejected. A null steamId always fails.
        if (expectedSteamId == null ||
            activeSession?.steamId != expectedSteamId ||
            session.client.steamID?.convertToUInt64() != expectedSteamId
        ) {
            throw ContentAuthException(LicenseStep.LICENSE_PACKAGES, LicenseError.ACCOUNT_CHANGED)
        }
        return DepotResolver.resolve(licenses.map { it.packageID }.toSet(), appPackages)
    }

    private companion object {
        private const val PICS_CHUNK_SIZE = 50
    }
}
