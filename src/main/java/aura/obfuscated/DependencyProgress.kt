/*
 * Immutable install-progress snapshot; only the stage is required, attempt starts at 1, other
 * details stay null.
 */
package aura.obfuscated

import dev.aura.console.runtime.DependencyKind

data class DependencyProgress(
    val stage: InstallStage,
    val dependency: DependencyKind? = null,
    val percent: Int? = null,
    val attempt: Int = 1,
    val elapsedSeconds: Long? = null,
    val installer: VisualCppInstallProgress? = null
)
