/*
 * Update snapshot plus checking and error flags and the id of the checked game.
 */
package aura.obfuscated

data class GameUpdateState(
    val snapshot: GameUpdateSnapshot = GameUpdateSnapshot(),
    val checking: Boolean = false,
    val error: Boolean = false,
    val checkedGame: Int? = null
)
