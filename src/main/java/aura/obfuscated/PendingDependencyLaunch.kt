/*
 * Bundles a game launch request with its container id, status file, launch id and dependency kind.
 */
package aura.obfuscated

import dev.aura.console.runtime.DependencyKind
import java.io.File

data class PendingDependencyLaunch(
    val request: GameLaunchRequest,
    val containerId: Int,
    val status: File,
    val launchId: String = "",
    val dependency: DependencyKind = DependencyKind.UBISOFT_CONNECT
)
