/*
 * Wraps the given client's disconnect as a no-argument function, calling it each time the object
 * is invoked.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.steam.steamclient.SteamClient

/** 对 [SteamClient.disconnect] 的函数引用。 */
private class DisconnectFunction(
    private val client: SteamClient,
) : Function0<Unit> {
    override operator fun invoke() = client.disconnect()
}
