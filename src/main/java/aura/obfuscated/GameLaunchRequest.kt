/*
 * An immutable launch request that counts attempts per dependency kind; for example, withAttempt
 * turns an absent count into 1 and 1 into 2.
 */
package aura.obfuscated

import dev.aura.console.runtime.DependencyKind

data class GameLaunchRequest(
    val game: GameItem,
    val executable: String,
    val debugMode: Boolean,
    val attempts: Map<DependencyKind, Int> = emptyMap()
) {
    fun withAttempt(kind: DependencyKind): GameLaunchRequest =
        copy(attempts = attempts + (kind to ((attempts[kind] ?: 0) + 1)))
}
