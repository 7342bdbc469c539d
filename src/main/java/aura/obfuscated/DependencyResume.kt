/*
 * Bundles a game launch request with how handling one dependency ended: error text, cancellation
 * or retry.
 */
package aura.obfuscated

import dev.aura.console.runtime.DependencyKind

data class DependencyResume(
    val request: GameLaunchRequest,
    val error: String? = null,
    val cancelled: Boolean = false,
    val dependency: DependencyKind = DependencyKind.UBISOFT_CONNECT,
    val retry: Boolean = false,
)
