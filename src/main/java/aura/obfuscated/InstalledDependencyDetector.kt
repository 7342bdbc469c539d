/*
 * Works out which runtime dependencies a game needs before launch, and whether each one is present
 * in a container. detectDependencies returns nothing for a local installer. Otherwise it adds
 * Ubisoft Connect when the id flags call for it or when a non-empty loader DLL sits beside the
 * exe, a VC/MFC variant for the exe's architecture, and the Steam client unless the id is invalid
 * or the options skip it. isDependencyInstalled checks one kind against a container. pickPreferred
 * combines a database hint with that check to choose one missing kind.
 */
package aura.obfuscated

import com.winlator.container.Container
import com.winlator.core.PerGameOptions
import dev.aura.console.runtime.DependencyKind
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

object InstalledDependencyDetector {
    /**
     * The directory scan lowercases each file name before this lookup, so entries must stay
     * lowercase.
     */
    val UBISOFT_LOADERS =
        setOf(
            "uplay_r1_loader.dll",
            "uplay_r1_loader64.dll",
            "uplay_r2_loader.dll",
            "uplay_r2_loader64.dll",
            "upc_r1_loader.dll",
            "upc_r1_loader64.dll",
        )

    /**
     * Returns the set of runtime dependencies the game needs before it can launch.
     */
    fun detectDependencies(
        item: GameItem,
        exe: File,
        installRoot: File,
        options: PerGameOptions = PerGameOptions(),
        probeCheck: () -> Unit = {},
    ): Set<DependencyKind> {
        if (item.localInstaller) {
            return emptySet()
        }
        val out = mutableSetOf<DependencyKind>()
        // Added before any file check, so this result survives the early returns below.
        if (UbisoftLauncherLocator.isValidInstallFlags(item.id, item.isInvalidId)) {
            out += DependencyKind.UBISOFT_CONNECT
        }
        // Canonical paths resolve links and "..". An exe that resolves outside installRoot fails
        // the check, and only the flag-based result is returned. Path.startsWith compares whole
        // name parts, so /games/ab is not inside /games/a.
        val installCanonical = installRoot.canonicalFile.toPath()
        val parentDir = exe.canonicalFile.parentFile ?: return out
        val sameRoot = parentDir.toPath().startsWith(installCanonical)
        if (!sameRoot) {
            return out
        }
        val ubisoftLoaderPresent =
            UBISOFT_LOADERS.any { name ->
                val file = File(parentDir, name)
                // The first pass probes the exact names. The scan below also catches differently
                // cased names such as "UPLAY_R1_LOADER.DLL". Both passes skip symlinks and empty
                // files, and a null listing counts as no loader.
                Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) && file.length() > 0L
            } ||
                parentDir.listFiles()?.any { child ->
                    child.name.lowercase() in UBISOFT_LOADERS &&
                        Files.isRegularFile(child.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                        child.length() > 0L
                } == true
        if (ubisoftLoaderPresent) {
            out += DependencyKind.UBISOFT_CONNECT
        }
        val arch = VcRedistDetector.detectArchitecture(exe, installRoot, probeCheck)
        if (arch != null) {
            // Any detected architecture other than X64 maps to the x86 variant.
            out += if (arch == CpuArch.X64) DependencyKind.VC_MFC_X64 else DependencyKind.VC_MFC_X86
        }
        if (!item.isInvalidId && !options.skipSteamClient) {
            out += DependencyKind.STEAM_CLIENT
        }
        return out
    }

    /**
     * Verifies whether the given dependency is currently installed in the container.
     */
    fun isDependencyInstalled(
        container: Container,
        dependency: DependencyKind,
    ): Boolean =
        when (dependency) {
            DependencyKind.STEAM_CLIENT ->
                SteamSetupManager.INSTANCE.findCompatibleExecutable(container.rootDir) != null
            else -> {
                // A kind with an architecture is checked through its runtime DLLs. Any other kind
                // goes to the launcher lookup, which gets a map from drive letter to host
                // directory and counts only when a launcher is found and registered.
                val expectedArch = dependency.architecture
                if (expectedArch != null) {
                    VcRedistDetector.allRuntimeDllsMatch(container.rootDir, expectedArch)
                } else {
                    val out = container.drivesIterator().associate { d -> d.letter to File(d.path) }
                    val result = UbisoftLauncherLocator.findLauncher(container.rootDir, out)
                    result?.registered ?: false
                }
            }
        }

    /**
     * Returns the hinted dependency if it is among [missing], otherwise the first
     * dependency in [missing] that [isInstalled] reports as not installed.
     */
    fun pickPreferred(
        missing: Set<DependencyKind>,
        matchedDatabaseHint: DependencyKind?,
        isInstalled: (DependencyKind) -> Boolean,
    ): DependencyKind? {
        // The hint is returned without calling isInstalled.
        if (matchedDatabaseHint != null && matchedDatabaseHint in missing) {
            return matchedDatabaseHint
        }
        // Follows the iteration order of missing. Returns null when missing is empty or every
        // entry reports installed.
        return missing.firstOrNull { !isInstalled(it) }
    }

    /**
     * The status must equal "INSTALLED" exactly, case included, and the install directory must
     * exist.
     */
    fun isInstalledStatus(
        status: String?,
        installDirExists: Boolean,
    ): Boolean = status == "INSTALLED" && installDirExists
}
