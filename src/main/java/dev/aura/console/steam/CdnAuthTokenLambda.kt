/*
 * Requests a CDN auth token for one app, depot and host from SteamContent, launching in the given
 * scope and awaiting the response.
 */
package dev.aura.console.steam

import `in`.dragonbra.javasteam.steam.handlers.steamcontent.CDNAuthToken
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import kotlinx.coroutines.CoroutineScope

internal class CdnAuthTokenLambda(
  private val content: SteamContent,
  private val appId: Int,
  private val depotId: Int,
  private val host: String,
) {
  suspend fun runToken(scope: CoroutineScope): CDNAuthToken = content
    .getCDNAuthToken(appId, depotId, host, scope)
    .await()
}
