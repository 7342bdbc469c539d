/*
 * Asks the session manager for the game's size by id.
 */
package aura.obfuscated

internal class FetchFallbackSizeLambda(private val app: AppViewModel, private val game: GameItem) {
    suspend operator fun invoke(): Long? = app.app.sessionManager.gameSize(game.id)
}
