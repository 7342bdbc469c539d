package aura.obfuscated

/**
 * All defaults give the idle state: not checking, no error, no game checked.
 */
data class GameUpdateState(
    val snapshot: GameSnapshot = GameSnapshot(),
    val checking: Boolean = false,
    val error: Boolean = false,
    val checkedGame: Int? = null
)
