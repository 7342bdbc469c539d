package aura.obfuscated

import android.content.Intent

/**
 * Only intent and diagnostics are required; the rest default to null.
 */
data class PreparedGameLaunch(
    val intent: Intent,
    val diagnostics: String,
    val launchId: String? = null,
    val dependencyStatus: PendingDependencyLaunch? = null,
    val localInstall: LocalInstallationSnapshot? = null,
)
