/*
 * Pairs a launch phase with a running session that may be null.
 */
package aura.obfuscated

data class GameLaunchDecision(
    val action: LaunchPhase,
    val session: RunningGameSession?,
)
