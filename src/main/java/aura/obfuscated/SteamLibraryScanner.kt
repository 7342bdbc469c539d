package aura.obfuscated

import java.io.File
import java.io.IOException
import java.nio.file.Files

internal object SteamLibraryScanner {
    private val registryKeys = setOf(
        """software\valve\steam""",
        """software\wow6432node\valve\steam""",
    )
    private val installEntryPattern =
        """"(SteamExe|SteamPath|InstallPath)"="((?:\\.|[^"\\])*)"""".toRegex(RegexOption.IGNORE_CASE)
    private const val MAX_FILE_SIZE = 16L * 1024 * 1024

    fun findInstallations(prefixes: List<SteamClientPrefix>): List<SteamClientInstallation> =
        prefixes
            .flatMap { prefix ->
                try {
                    findPrefixInstalls(prefix)
                } catch (e: IOException) {
                    emptyList()
                } catch (e: SecurityException) {
                    emptyList()
                }
            }
            .distinctBy { it.key }

    fun selectInstallation(
        installations: List<SteamClientInstallation>,
        requestedKey: String?,
        defaultKey: String?
    ): SteamClientInstallation? {
        if (requestedKey != null) {
            return installations.firstOrNull { it.key == requestedKey }
        }
        val defaultInstallation = installations.firstOrNull { it.key == defaultKey }
        if (defaultInstallation != null) return defaultInstallation
        if (installations.size > 1) throw ValidationException(installations)
        return installations.singleOrNull()
    }

    private fun findPrefixInstalls(prefix: SteamClientPrefix): List<SteamClientInstallation> {
        val drives = prefix.drives.mapKeys { it.key.uppercase() }.toMutableMap()
        drives["C"] = File(prefix.root, ".wine/drive_c")
        val candidates = linkedSetOf<String>()
        for (fileName in listOf("user.reg", "system.reg")) {
            val file = File(prefix.root, ".wine/$fileName")
            if (!file.isFile || file.length() > MAX_FILE_SIZE) continue
            try {
                file.useLines { lines ->
                    var inSteam = false
                    for (line in lines) {
                        val value = line.trim()
                        when {
                            value.startsWith("[") -> {
                                val section = value.substringAfter('[').substringBefore(']')
                                    .unescapeRegistryValue()
                                inSteam = section.lowercase() in registryKeys
                            }
                            inSteam && value.length < 8 * 1024 -> installEntryPattern.matchEntire(value)?.let { match ->
                                val name = match.groupValues[1]
                                val path = match.groupValues[2].unescapeRegistryValue().trimEnd(*charArrayOf())
                                candidates += if (name.equals("SteamExe", true)) path else "$path\\steam.exe"
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // an unreadable registry file is skipped
            } catch (e: SecurityException) {
                // an inaccessible registry file is skipped
            }
        }
        drives.keys.sorted().forEach { letter ->
            if (letter.length == 1 && letter[0] in 'A'..'Z' && letter != "") {
                listOf("Program Files (x86)\\Steam", "Program Files\\Steam", "Steam", "")
                    .forEach { suffix -> candidates += "$letter:\\${if (suffix.isEmpty()) "" else "$suffix\\"}steam.exe" }
            }
        }
        return candidates.mapNotNull { path ->
            try {
                resolveSteamExe(path, drives)
            } catch (e: IOException) {
                null
            } catch (e: SecurityException) {
                null
            }?.let {
                SteamClientInstallation(prefix.id, prefix.name, it, path.replace('/', '\\'))
            }
        }.distinctBy { it.key }
    }

    private fun resolveSteamExe(path: String, drives: Map<String, File>): File? {
        if (path.length !in 4..4096 || path.any { it == '"' || it.isISOControl() }) return null
        val normalized = path.replace('\\', '/')
        if (normalized[1] != ':' || normalized[2] != '/') return null
        val root = drives[normalized.take(1).uppercase()]?.canonicalFile ?: return null
        val parts = normalized.substring(3).split('/')
        if (parts.any { it.isBlank() || it == "." || it == ".." } || !parts.last().equals("steam.exe", true)) return null
        var current = root
        for (part in parts) {
            val candidate = File(current, part)
            current = if (candidate.exists()) candidate else {
                current.listFiles().orEmpty().singleOrNull { it.name.equals(part, true) } ?: return null
            }
            // Wine drive paths are untrusted; refuse symlink escapes out of the registered drive root.
            if (Files.isSymbolicLink(current.toPath()) || !current.canonicalFile.toPath().startsWith(root.toPath())) return null
        }
        val result = current.canonicalFile
        return result.takeIf { it.isFile && it.length() > 0L }
    }

    private fun String.unescapeRegistryValue() = replace("\\\"", "\"").replace("\\\\", "\\")
}
