/*
 * Validates and normalizes archive entries before extraction, returning copies with cleaned
 * relative paths or throwing DownloadException for the whole list. Each path is converted to
 * forward slashes, stripped of leading "./" and trailing slashes, then checked against depth,
 * length and segment-name rules. Two collections shared across all entries detect case-insensitive
 * clashes: one records every path prefix with whether it is a directory, the other every full
 * path. Entries are handled in list order, so the first occurrence of a path is accepted and a
 * later conflicting one fails.
 */
package aura.obfuscated

internal object ArchiveEntries {
    const val MAX_ENTRY_COUNT = 100_000

    const val MAX_BUFFER_SIZE = 128 * 1024

    const val MAX_TOTAL_SIZE = 64L * 1024 * 1024

    fun sanitizeEntries(entries: List<LocalArchiveEntry>): List<LocalArchiveEntry> {
        // The count limit is checked before any per-entry work.
        if (entries.size > MAX_ENTRY_COUNT) throw DownloadException(ArchiveError.TOO_MANY_FILES)
        val seenDirectories = mutableMapOf<String, Pair<String, Boolean>>()
        val seenFiles = mutableSetOf<String>()
        return entries.map { sourceEntry ->
            val normalized = sourceEntry.path.replace('\\', '/')
            if (normalized.startsWith('/')) throw DownloadException(ArchiveError.UNSAFE_PATH)
            // Example: "././a/b/" yields "./a/b/", then "a/b/", whose trimmed result is "a/b";
            // ".//etc" becomes "/etc", whose blank first segment is rejected below.
            val relative = generateSequence(normalized) { path ->
                if (path.startsWith("./")) path.removePrefix("./") else null
            }.last().trimEnd('/')
            // Links, special entries and negative sizes all fail with the same error.
            if (sourceEntry.linkOrSpecial || sourceEntry.size < 0) {
                throw DownloadException(ArchiveError.UNSAFE_PATH)
            }
            // A directory entry that names the archive root itself (e.g. `./`)
            // becomes the empty path.
            if (sourceEntry.directory && sourceEntry.path.isNotEmpty() &&
                (relative.isEmpty() || relative == ".")
            ) {
                return@map sourceEntry.copy(
                    path = "",
                )
            }
            val segments = relative.split('/')
            // A path may have at most 24 segments and 4096 characters.
            if (segments.size > 24 || relative.length > 4096) {
                throw DownloadException(ArchiveError.UNSAFE_PATH)
            }
            // Reject blank or relative segments, trailing dots and spaces,
            // control characters and reserved name prefixes.
            if (segments.any { segment ->
                    segment.isBlank() || segment == "." || segment == ".." ||
                        segment.endsWith('.') ||
                        segment.endsWith(' ') ||
                        segment.any {
                            it.code <
                                0x20 || it in
                                ""
                        } ||
                        segment.startsWith(".aura-", ignoreCase = true) ||
                        segment.startsWith(".aurora-", ignoreCase = true)
                }
            ) {
                throw DownloadException(ArchiveError.UNSAFE_PATH)
            }

            // For file "a/b" this records "a" as a directory and "a/b" as a file; a later "A/x" or
            // a file "a" then differs from the stored pair and counts as a collision.
            fun keyedCollision(collection: MutableMap<String, Pair<String, Boolean>>): Boolean {
                return segments.indices.any { index ->
                    val path =
                        segments.take(index + 1).joinToString("/")
                    val isDirectory = index < segments.lastIndex || sourceEntry.directory
                    val previous =
                        collection.putIfAbsent(
                            path.lowercase(),
                            path to isDirectory,
                        )
                    previous != null && previous != (path to isDirectory)
                }
            }
            // Because of short-circuiting, seenFiles is only updated when no prefix collision
            // occurred; it also rejects a repeated directory entry.
            if (keyedCollision(seenDirectories) || !seenFiles.add(relative.lowercase())) {
                throw DownloadException(ArchiveError.UNSAFE_PATH)
            }
            sourceEntry.copy(
                path = relative,
            )
        }
    }
}
