/*
 * Lists the installable dependencies with display labels. Each entry resolves its installer
 * package on demand, and the companion maps an intent extra back to an entry.
 */
package dev.aura.console.runtime

import aura.obfuscated.ClientSetupPackage
import aura.obfuscated.CpuArch
import aura.obfuscated.SteamSetupManager
import aura.obfuscated.UbisoftLauncherLocator
import aura.obfuscated.VcRedistDetector

enum class DependencyKind(
    val label: String,
    val architecture: CpuArch? = null,
) {
    STEAM_CLIENT("Steam"),
    UBISOFT_CONNECT("Ubisoft Connect"),
    VC_MFC_X64("Microsoft Visual C++ 2015–2022 (x64)", CpuArch.X64),
    VC_MFC_X86("Microsoft Visual C++ 2015–2022 (x86)", CpuArch.X86),
    ;

    /**
     * Recomputed on every access, not cached. Only the two Visual C++ entries reach the else
     * branch, and both set an architecture, so requireNotNull passes for every current entry.
     */
    val installer: ClientSetupPackage
        get() =
            when (this) {
                STEAM_CLIENT -> SteamSetupManager.INSTANCE.getSetupSource()
                UBISOFT_CONNECT -> UbisoftLauncherLocator.getInstallerInfo()
                else -> VcRedistDetector.createRedistInfo(requireNotNull(architecture))
            }

    companion object {
        const val DEPENDENCY_KIND_EXTRA = "aura_dependency_kind"

        /**
         * Matches the exact enum name. For example, "VC_MFC_X86" gives VC_MFC_X86, while null,
         * "steam" or any unknown name falls back to UBISOFT_CONNECT.
         */
        fun fromName(name: String?): DependencyKind =
            entries.firstOrNull { it.name == name } ?: UBISOFT_CONNECT
    }
}
