/*
 * Runs the SteamPipe server fetch inside a supervisorScope, so the request is launched as a child
 * of that scope rather than the caller's.
 */
package dev.aura.console.steam

import `in`.dragonbra.javasteam.steam.cdn.Server
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.supervisorScope

internal class ServerSupervisorLambda(
  private val content: SteamContent,
) {
  suspend fun runFetch(scope: CoroutineScope): List<Server> = supervisorScope {
    ServerFetchCoroutine(content).runFetch(this)
  }
}
