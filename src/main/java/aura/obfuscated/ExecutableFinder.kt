/*
 * Picks launchable executables out of a game's file list, ranks them and splits the list into
 * per-folder groups. isCandidateExecutable drops redistributables and helper programs,
 * sortExecutables orders what remains, and groupByFolder combines both for each FolderGroup.
 */
package aura.obfuscated

import java.text.Normalizer
import java.util.Locale

object ExecutableFinder {
    const val MAX_SIZE_THRESHOLD = 1_500_000_000
    const val UNLIMITED = Long.MAX_VALUE
    val REDIST_FOLDERS = setOf("_commonredist", "redist", "redistributables", "directx", "dotnet", "support", "prerequisites")

    /**
     * The comparison is inclusive, so exactly 1_500_000_000 counts as exceeding.
     */
    fun exceedsSizeThreshold(size: Int): Boolean = size >= MAX_SIZE_THRESHOLD

    // Ids from MAX_SIZE_THRESHOLD on belong to local games.
    fun isOversized(id: Int): Boolean = exceedsSizeThreshold(id)

    fun isReservedId(id: Int): Boolean = isOversized(id)

    fun requireSafeFolderName(folder: String) : String {
        // Rejects blank names, . and .., any slash, backslash or NUL, and names with the .aura- or
        // .aurora- prefixes; require throws IllegalArgumentException on failure.
        require(folder.isNotBlank() && folder !in listOf(".", "..") && folder.all { c -> c != '/' && c != '\\' && c != '\u0000' } && !folder.startsWith(".aura-") && !folder.startsWith(".aurora-")) { "文件夹包含不安全的文件名" }
        return folder
    }

    fun normalizeName(name: String): String = Normalizer.normalize(name.replace(Regex(""), ""), Normalizer.Form.NFKC).lowercase(Locale.ROOT).replace(Regex(""), "").replace(Regex(""), "")

    fun isCandidateExecutable(path: String): Boolean {
        val parts = path.replace('\\', '/').lowercase(Locale.ROOT).split(*charArrayOf())
        // A redist folder name anywhere in the lowercased path excludes the whole path.
        parts.forEach { part ->
            if (part in REDIST_FOLDERS) return false 
        }
        val name = parts.last().removeSuffix("")
        if (!parts.last().endsWith("")) return false
        // The pattern is anchored at both ends, so steamservice is excluded but a name that merely
        // contains steam is not.
        if (name.matches(Regex("^(unins.*|uninstall.*|crash.*|unitycrash.*|dxsetup|vcredist.*|vc_redist.*|dotnet.*|ue.*prereq.*|reporter|cef.*|steam|steamservice|iexplore|wmplayer|wordpad)$"))) return false
        return true
    }

    /**
     * Sort keys apply in this order: non-setup before setup, base name equal to the normalized
     * context name first, fewer slashes, then lowercase path. With context game, Game.exe comes
     * before bin/Game.exe.
     */
    fun sortExecutables(candidates: List<String>, context: String): List<String> = candidates.filter(::isCandidateExecutable).sortedWith(compareBy<String>({ isSetupExecutable(it) }, { normalizeName(it.substringAfterLast('/').substringBeforeLast('.')) != normalizeName(context) }, { p -> p.count { it == '/' } }, String::lowercase))

    /**
     * The match ignores case, so setup_x.exe and installer-1.exe match, but setupgame.exe does not
     * because a separator must follow the stem.
     */
    fun isSetupExecutable(path: String): Boolean = path.substringAfterLast('/').matches(Regex("(?i)^(setup(?:[ _.-].*)?|install(?:er)?(?:[ _.-].*)?)\\.exe$"))

    fun groupByFolder(gameName: String, files: List<FileEntry>): List<FolderGroup> {
        val exes = files.filter { isCandidateExecutable(it.path) }
        if (exes.isEmpty()) return emptyList()
        val ignored = setOf("bin", "binaries", "win64", "win32", "", "", "windows", "windows64", "windows32")
        val parents = exes.map { entry ->
            val parts = entry.path.split(*charArrayOf()).dropLast(1).toMutableList()
            // Trailing generic folders such as bin or win64 are stripped, so Game/bin/win64/x.exe
            // counts under Game.
            while (parts.isNotEmpty() && parts.last().lowercase() in ignored) parts.removeAt(parts.lastIndex)
            parts.joinToString("/")
        }.toSet()
        // Keep only folders that have no already chosen ancestor, shallowest first
        val groups = parents.sortedWith(compareBy({ folder -> folder.count { it == '/' } }, { it })).fold(linkedSetOf<String>()) { acc, folder ->
            var current = folder
            // Walks up the folder's ancestors. A root folder, if present, sorts first and then
            // absorbs every other folder.
            while (current !in acc && current.isNotEmpty()) current = current.substringBeforeLast('/', "")
            if (current in acc) acc else acc.apply { add(folder) }
        }
        val buckets = groups.associateWithTo(linkedMapOf<String, MutableList<FileEntry>>()) { mutableListOf<FileEntry>() }
        files.forEach { entry ->
            var parent = entry.path.substringBeforeLast('/', "")
            // Every file, not just executables, goes to its nearest group folder, and files under
            // no group are dropped.
            while (!buckets.containsKey(parent) && parent.isNotEmpty()) parent = parent.substringBeforeLast('/', "")
            if (buckets.containsKey(parent)) buckets[parent]!! += entry
        }
        return buckets.map { (parent, list) ->
            val prefix = if (parent.isEmpty()) "" else "$parent/"
            val remapped = list.map { it.copy(path = it.path.removePrefix(prefix)) }
            // The root group takes the game's name, and other groups take their last path segment.
            val name = NameNormalizer.cleanName(if (parent.isEmpty()) gameName else parent.substringAfterLast('/'))
            val ordered = sortExecutables(remapped.map { it.path }, name)
            // The flag is set when every ranked executable is a setup program, and groups with no
            // executables are then removed.
            FolderGroup(name, parent, remapped, ordered, ordered.all(::isSetupExecutable))
        }.filter { it.executables.isNotEmpty() }
    }
}

/** Id checks and name normalisation live in ExecutableFinder. */
typealias IdUtils = ExecutableFinder
