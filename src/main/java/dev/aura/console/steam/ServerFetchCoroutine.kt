/*
 * Fetches the SteamPipe CDN server list from SteamContent, starting the request in the given scope
 * and suspending for its result.
 */
package dev.aura.console.steam

import `in`.dragonbra.javasteam.steam.cdn.Server
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import kotlinx.coroutines.CoroutineScope

internal class ServerFetchCoroutine(
  private val content: SteamContent,
) {
  suspend fun runFetch(scope: CoroutineScope): List<Server> =
    content.getServersForSteamPipe(
      parentScope = scope,
    ).await()
}
