/*
 * Locates the launcher executable inside a prefix and reports whether its folder was recorded in
 * the registry. findLauncher wraps the search so that I/O and permission failures read as "not
 * found". The search first collects install directories from system.reg, then adds two default
 * folders. It resolves each candidate folder and executable name through resolveDrivePath, which
 * maps the drive letter to a host directory and walks the path one component at a time. The first
 * non-empty file found is returned.
 */
package aura.obfuscated

import java.io.File
import java.io.IOException
import java.nio.file.Files

/**
 * Finds the Ubisoft launcher installed in a Wine prefix.
 *
 * Install directories recorded under the launcher's keys in the prefix's
 * `system.reg` are tried first, then the default install locations.
 */
internal object UbisoftLauncherLocator {
    // Built on first use, so a package that fails its checks stops only the installer download,
    // not the client search.
    private val INSTALLER_INFO by lazy {
        ClientSetupPackage(
            filename = "UbisoftConnectInstaller.exe",
            url = "https://static3.cdn.ubi.com/orbit/launcher_installer/UbisoftConnectInstaller.exe",
            sha256 = "",
            allowedHosts = setOf(""),
            maxBytes = 512L * 1024 * 1024,
        )
    }

    fun getInstallerInfo() = INSTALLER_INFO

    /**
     * Returns true only for that one exact value, and only when strictMode is false; in strict
     * mode every input is rejected.
     */
    fun isValidInstallFlags(flags: Int, strictMode: Boolean): Boolean {
        if (!strictMode && flags == 488790) return true
        return false
    }

    private const val DEFAULT_INSTALL_DIR = "C:\\Program Files (x86)\\Ubisoft\\Ubisoft Game Launcher"
    /**
     * Matches a whole line of the form "InstallDir"="…", with the name case-insensitive. The
     * capture keeps backslash pairs such as \" intact, so an escaped quote does not end the value;
     * unescapeRegistryValue turns the pairs back afterwards.
     */
    private val INSTALL_DIR_PATTERN = Regex("\"InstallDir\"=\"((?:\\\\.|[^\"\\\\])*)\"", RegexOption.IGNORE_CASE)

    /**
     * An IOException or SecurityException from reading the registry, canonicalizing a path or
     * listing a folder returns null, the same result as finding nothing.
     */
    fun findLauncher(prefixRoot: File, driveLetterToPath: Map<String, File> = emptyMap()): UbisoftInstallation? =
        try {
            findInstalledLauncher(prefixRoot, driveLetterToPath)
        } catch (_: IOException) {
            null
        } catch (_: SecurityException) {
            null
        }

    private fun findInstalledLauncher(
        prefixRoot: File,
        driveLetterToPath: Map<String, File>,
    ): UbisoftInstallation? {
        val drives = buildMap {
            // The caller's keys are uppercased so that "c" and "C" both match the single uppercase
            // letter resolveDrivePath looks up.
            putAll(driveLetterToPath.mapKeys { it.key.uppercase() })
            put("", File(prefixRoot, ".wine/drive_c"))
        }
        // Being a set, a folder listed under both keys is tried only once, and registry folders
        // keep their file order ahead of the defaults.
        val installDirs = mutableSetOf<String>()
        val registry = File(prefixRoot, ".wine/system.reg")
        // A registry larger than 16 MiB is not read at all, so only the default folders are tried.
        if (registry.isFile && registry.length() <= 16L * 1024 * 1024) {
            val uninstallSections = setOf(
                "software\\ubisoft\\launcher",
                "software\\wow6432node\\ubisoft\\launcher",
            )
            var inUninstallSection = false
            registry.useLines { lines ->
                for (raw in lines) {
                    val line = raw.trim()
                    when {
                        // A header turns matching on only for the two key paths. The header is
                        // unescaped and lowercased first, so [Software\\X] compares as software\x.
                        // Any other header switches matching off, so InstallDir values of
                        // unrelated keys are ignored.
                        line.startsWith('[') -> inUninstallSection =
                            unescapeRegistryValue(line.substringAfter('[').substringBefore(']')).lowercase() in uninstallSections
                        // Lines of 8192 characters or more are skipped, which bounds the regex
                        // work per line.
                        inUninstallSection && line.length < 8192 -> INSTALL_DIR_PATTERN.matchEntire(line)?.let { match ->
                            installDirs += unescapeRegistryValue(match.groupValues[1]).trimEnd(*charArrayOf())
                        }
                    }
                }
            }
        }
        val candidates = (installDirs + DEFAULT_INSTALL_DIR + "C:\\Program Files\\Ubisoft\\Ubisoft Game Launcher")
        for (dir in candidates) {
            for (name in listOf("UbisoftConnect.exe", "", "Uplay.exe")) {
                val launcher = resolveDrivePath("$dir\\$name", drives)
                if (launcher != null) {
                    // registered is true whenever the folder was read from system.reg, even if it
                    // equals one of the default paths.
                    return UbisoftInstallation(
                        executable = launcher,
                        registered = dir in installDirs,
                    )
                }
            }
        }
        return null
    }

    private fun unescapeRegistryValue(value: String): String =
        value.replace("\\\"", "\"").replace("\\\\", "\\")

    private fun resolveDrivePath(windowsPath: String, drives: Map<String, File>): File? {
        // The minimum length of 4 fits the shortest usable form, such as C:\x.
        if (windowsPath.length !in 4..4096 || windowsPath.any { it == '"' || it.isISOControl() }) return null
        val normalized = windowsPath.replace('\\', '/')
        if (normalized[1] != ':' || normalized[2] != '/' || normalized[0].uppercaseChar() == 'Z') return null
        val drive = normalized.take(1).uppercase()
        // The host directory is canonicalized so that the containment check below compares
        // canonical paths; an unknown drive letter gives null.
        val drivePath = drives[drive]?.canonicalFile ?: return null
        val names = normalized.drop(3).split(*charArrayOf())
        // Empty, "." and ".." components are rejected, so a path cannot climb above the drive
        // root.
        if (!names.all { it.isNotBlank() && it != "." && it != ".." }) return null
        var current = drivePath
        var parent = drivePath
        // For example, Program Files with the folder stored on disk as "program files": the exact
        // File does not exist, so the single case-insensitive entry is used. If two entries differ
        // only by case, singleOrNull gives null and this candidate fails.
        names.forEach { name ->
            // Fall back to a unique case-insensitive match, as Windows paths are case-insensitive.
            current = File(parent, name).takeIf(File::exists)
                ?: parent.listFiles()?.singleOrNull { it.name.equals(name, ignoreCase = true) }
                ?: return null
            // A symbolic link at any step, or a component whose canonical path falls outside
            // drivePath, ends the lookup.
            if (Files.isSymbolicLink(current.toPath()) ||
                !current.canonicalFile.toPath().startsWith(drivePath.toPath())
            ) return null
            parent = current
        }
        val resolved = current.canonicalFile
        // Directories and zero-length files give null, so the next name or folder is tried.
        return resolved.takeIf { it.isFile && it.length() > 0L }
    }
}
