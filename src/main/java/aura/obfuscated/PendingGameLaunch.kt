/*
 * A queued game launch carrying per-dependency attempt counts and an optional dependency to retry.
 */
package aura.obfuscated

import dev.aura.console.runtime.DependencyKind

data class PendingGameLaunch(
    val game: Game,
    val executable: String,
    val debugMode: Boolean,
    val attempts: Map<DependencyKind, Int> = emptyMap(),
    val retryDependency: DependencyKind? = null,
)
