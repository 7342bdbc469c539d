/*
 * Describes a launched game by id, launch id and name, with background and closing flags.
 */
package aura.obfuscated

data class RunningGameSession(
    val gameId: Int,
    val launchId: String,
    val name: String,
    val background: Boolean = false,
    val closing: Boolean = false
)
