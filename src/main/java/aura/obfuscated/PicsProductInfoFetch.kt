/*
 * Requests PICS product info for the given packages with no app requests, suspending until the
 * job's multiple callbacks are gathered into one result set.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest
import `in`.dragonbra.javasteam.types.AsyncJobMultiple
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback

internal class PicsProductInfoFetch(
    private val session: LicenseSession,
    private val packages: List<PICSRequest>,
) {
    suspend operator fun invoke(): AsyncJobMultiple.ResultSet<PICSProductInfoCallback> =
        session.steamApps.picsGetProductInfo(emptyList(), packages).await()
}
