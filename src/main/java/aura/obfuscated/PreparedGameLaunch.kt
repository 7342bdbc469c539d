package aura.obfuscated

import android.content.Intent

/**
 * Only intent and driverDiagnostic are required; the rest default to null.
 */
data class PreparedGameLaunch(
    val intent: Intent,
    val driverDiagnostic: String,
    val resumeLaunchId: String? = null,
    val dependency: PendingDependencyLaunch? = null,
    val localInstaller: LocalInstallationSnapshot? = null,
)
