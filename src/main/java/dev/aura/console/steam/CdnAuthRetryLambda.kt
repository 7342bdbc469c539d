/*
 * Finds the depot's plan, requests a CDN auth token under that plan's manifest app ID inside a
 * supervisorScope, and converts an OK answer into a CdnToken.
 */
package dev.aura.console.steam

import aura.obfuscated.CdnAuthorizationException
import aura.obfuscated.CdnToken
import aura.obfuscated.SteamDepotPlan
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import kotlinx.coroutines.supervisorScope

internal class CdnAuthRetryLambda(
  private val depots: List<SteamDepotPlan>,
  private val content: SteamContent,
) {
  suspend fun runForDepot(depotId: Int, host: String): CdnToken {
    // first throws NoSuchElementException when no plan in depots has this ID.
    val depot = depots.first { it.id == depotId }
    val auth = supervisorScope {
      CdnAuthTokenLambda(content, depot.manifestAppId, depotId, host).runToken(this)
    }
    return if (auth.result == EResult.OK) {
      CdnToken(auth.token, auth.expiration.time)
    } else {
      throw CdnAuthorizationException(auth.result)
    }
  }
}
