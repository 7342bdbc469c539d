package aura.obfuscated

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlin.jvm.internal.Ref

object VcRedistDetector {
    val MFC_DLL_NAMES = setOf("mfc140.dll", "mfc140u.dll")

    // Version 14.44.35211.0
    const val REDIST_VERSION = "14.44.35211.0"

    fun createRedistInfo(arch: CpuArch): ClientSetupPackage {
        val hash = if (arch == CpuArch.X64) {
            "cc0ff0eb1dc3f5188ae6300faef32bf5beeba4bdd6e8e445a9184072096b713b"
        } else {
            "0c09f2611660441084ce0df425c51c11e147e6447963c3690f97e0b25c55ed64"
        }

        val archName = if (arch == CpuArch.X64) "x64" else "x86"
        val fileName = if (arch == CpuArch.X64) "VCRedistX64.exe" else "VCRedistX86.exe"

        // Only the URL uses the uppercase hash; sha256 keeps it lowercase.
        val urlHash = hash.uppercase()
        val url = "https://download.visualstudio.microsoft.com/download/pr/73aabf2e-9532-4f68-99f7-3247081a619c/$urlHash/VC_redist.$archName.exe"

        return ClientSetupPackage(
            filename = fileName,
            url = url,
            sha256 = hash,
            allowedHosts = setOf("download.visualstudio.microsoft.com"),
            maxBytes = 64L * 1024L * 1024L
        )
    }

    // Returns the executable's architecture when it or a DLL near it imports an MFC runtime
    // that is not present as a matching DLL beside the executable, otherwise null.
    fun detectArchitecture(exe: File, root: File, onStep: () -> Unit = {}): CpuArch? {
        val safeRoot = root.canonicalFile
        if (!isSafePath(exe, safeRoot)) return null

        val info = PeImportReader.analyzeFile(exe) ?: return null
        val arch = info.architecture
        val appDir = exe.parentFile ?: return null

        val budget = Ref.IntRef().apply { element = 256 }

        onStep()
        if (hasInvalidRuntimeDll(arch, appDir, safeRoot, info)) return arch

        val dataDir = File(appDir, "${exe.nameWithoutExtension}_Data")
        // Depth 2 scans Plugins plus two levels of subdirectories below it.
        val foundInPlugins = searchForRuntime(budget, safeRoot, onStep, arch, appDir, File(dataDir, "Plugins"), 2)
        if (foundInPlugins) return arch

        // Depth 0 looks only at entries directly in appDir and never recurses.
        val foundInAppDir = searchForRuntime(budget, safeRoot, onStep, arch, appDir, appDir, 0)
        if (foundInAppDir) return arch

        return null
    }

    fun isSafePath(file: File, root: File): Boolean {
        val rootPath = root.toPath()
        val filePath = file.toPath().toAbsolutePath().normalize()

        // Path.startsWith compares whole name components, so "/root2" is not under "/root"; root
        // must already be canonical.
        if (!filePath.startsWith(rootPath)) return false

        // Every component from root down to the file is checked, so a symlink anywhere inside root
        // rejects the path even if its target stays inside.
        var current = rootPath
        val relative = rootPath.relativize(filePath)
        for (part in relative) {
            current = current.resolve(part)
            if (Files.isSymbolicLink(current)) return false
        }
        return true
    }

    private fun searchForRuntime(
        budget: Ref.IntRef,
        safeRoot: File,
        onStep: () -> Unit,
        targetArch: CpuArch,
        appDir: File,
        scanDir: File,
        depth: Int
    ): Boolean {
        if (budget.element <= 0 || !isSafePath(scanDir, safeRoot) || !scanDir.isDirectory) return false

        // An unreadable directory, or one that fails while being listed, counts as "not found"
        // rather than aborting the whole detection.
        try {
            Files.newDirectoryStream(scanDir.toPath()).use { stream ->
                for (child in stream) {
                    onStep()
                    // The budget of 256 entries is shared by both searches and all recursion
                    // levels, so a huge tree stops the scan early instead of walking every file.
                    budget.element--
                    if (budget.element < 0) break
                    val f = child.toFile()
                    if (!isSafePath(f, safeRoot)) continue

                    // NOFOLLOW_LINKS keeps directory symlinks from being recursed into.
                    if (depth > 0 && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                        if (searchForRuntime(budget, safeRoot, onStep, targetArch, appDir, f, depth - 1)) return true
                    } else if (f.extension.equals("dll", ignoreCase = true)) {
                        val info = PeImportReader.analyzeFile(f) ?: continue
                        if (hasInvalidRuntimeDll(targetArch, appDir, safeRoot, info)) return true
                    }
                }
            }
        } catch (ignored: IOException) {
        } catch (ignored: SecurityException) {
        }
        return false
    }

    private fun hasInvalidRuntimeDll(targetArch: CpuArch, appDir: File, safeRoot: File, info: WindowsPeInfo): Boolean {
        if (info.architecture != targetArch || info.imports.isEmpty()) return false
        for (name in info.imports) {
            if (!MFC_DLL_NAMES.contains(name)) continue
            // The runtime is expected beside the executable, even when the importing DLL sits
            // deeper in Plugins.
            val runtimeDll = File(appDir, name)
            if (!isValidDllFor(runtimeDll, safeRoot, targetArch)) return true
        }
        return false
    }

    private fun isValidDllFor(dll: File, safeRoot: File, targetArch: CpuArch): Boolean {
        if (!isSafePath(dll, safeRoot)) return false
        val runtimeInfo = PeImportReader.analyzeFile(dll, includeIntegrity = false) ?: return false
        return runtimeInfo.isDll && runtimeInfo.architecture == targetArch
    }

    fun scanRuntimeDlls(root: File, arch: CpuArch): Map<String, String> {
        val roo = root.canonicalFile
        val winDir = File(roo, ".wine/drive_c/windows/${if (arch == CpuArch.X64) "system32" else "syswow64"}")
        val results = mutableMapOf<String, String>()

        for (dllName in MFC_DLL_NAMES) {
            var file = File(winDir, dllName)
            if (!file.exists()) {
                // Try case-insensitive
                val files = winDir.listFiles()
                // The case-insensitive match is used only when exactly one file matches; otherwise
                // the original path is kept and reports MISSING.
                file = files?.filter { it.name.equals(dllName, ignoreCase = true) }
                    ?.let { if (it.size == 1) it[0] else null } ?: file
            }

            // The path check comes first, so a symlinked DLL reports UNSAFE_PATH even if it
            // exists.
            val status = if (!isSafePath(file, roo)) {
                "UNSAFE_PATH"
            } else if (!file.isFile) {
                "MISSING"
            } else {
                val info = PeImportReader.analyzeFile(file, includeIntegrity = false)
                if (info == null) {
                    "INVALID_OR_UNSUPPORTED_PE"
                } else if (!info.isDll) {
                    "NOT_DLL"
                } else if (info.isManaged) {
                    "ARM64X_X64"
                } else {
                    info.architecture.name
                }
            }
            results[dllName] = status
        }
        return results
    }

    fun allRuntimeDllsMatch(dir: File, arch: CpuArch): Boolean {
        val results = scanRuntimeDlls(dir, arch)
        // For X64, an ARM64X_X64 result also counts as a match.
        return results.values.all { it == arch.name || (arch == CpuArch.X64 && it == "ARM64X_X64") }
    }
}
