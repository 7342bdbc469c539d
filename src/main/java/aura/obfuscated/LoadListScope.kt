/*
 * Loads a game's executables, sorted against the game's name; a null result becomes an empty list.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope

internal class LoadListScope(private val app: AppViewModel, private val game: GameItem) {
    suspend fun invokeWithScope(scope: CoroutineScope): List<String> =
        runSuspendOrNull { ExecutableFinder.sortExecutables(app.app.wineController.listExecutables(game.id), game.name) }.orEmpty()
}
