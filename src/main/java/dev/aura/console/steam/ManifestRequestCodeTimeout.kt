/*
 * Gets the manifest request code for the plan's depot and manifest within 30 seconds. A zero code
 * is turned into a ContentAuthException at the MANIFEST_CODE stage.
 */
package dev.aura.console.steam

import aura.obfuscated.ContentAuthException
import aura.obfuscated.FailureReason
import aura.obfuscated.FailureStage
import aura.obfuscated.SteamDepotPlan
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout

internal class ManifestRequestCodeTimeout(
    private val appId: Int,
    private val plan: SteamDepotPlan,
    private val content: SteamContent,
) {
    suspend operator fun invoke(): Long {
        val manifestGid =
            withTimeout(30_000L) {
                // supervisorScope supplies the dispatcherScope, so a failing coroutine launched
                // there does not by itself cancel its siblings or this scope.
                supervisorScope {
                    content
                        .getManifestRequestCode(
                            depotId = plan.id,
                            appId = plan.manifestAppId,
                            manifestId = plan.manifest,
                            dispatcherScope = this,
                        )
                        .await()
                }
            }
        // Zero means no request code was given. The error reports the constructor's appId as well
        // as the plan's manifestAppId, which was used for the request.
        if (manifestGid == 0L) {
            throw ContentAuthException(
                stage = FailureStage.MANIFEST_CODE,
                reason = FailureReason.NO_REQUEST_CODE,
                appId = appId,
                depotId = plan.id,
                manifestAppId = plan.manifestAppId,
            )
        }
        return manifestGid
    }
}
