/*
 * Builds the archive list from documents. Each .7z or .zip file becomes a one-volume archive.
 * Numbered .7z volumes are grouped by base name, ignoring case, then validated and added as one
 * SEVEN_Z archive. Any invalid group aborts the whole call with a DownloadException.
 */
package aura.obfuscated

fun groupSplitArchives(documents: List<LocalDocument>): List<LocalArchive> {
    // Group 1 is the base path ending in .7z and group 2 is three or more digits, so Game.7z.001
    // gives Game.7z and 001.
    val volumePattern = Regex("""(?i)^(.+\.7z)\.([0-9]{3,})$""")
    val volumes = documents.mapNotNull { document -> volumePattern.matchEntire(document.pathString)?.let { match -> match to document } }
    val singles = documents
        .filter { document -> document.pathString.endsWith(".7z", true) || document.pathString.endsWith(".zip", true) }
        .map { document ->
            LocalArchive(
                path = document.pathString,
                format = if (document.pathString.endsWith(".zip", true)) ArchiveFormat.ZIP else ArchiveFormat.SEVEN_Z,
                volumes = listOf(document),
            )
        }
        .toMutableList()
    volumes
        .groupBy { (match, _) -> match.groupValues[1].lowercase() }
        .forEach { (_, chunks) ->
            val firstName = chunks.first().first.groupValues[1]
            // The first chunk's digit count pads the reported missing name, so a gap at 2 with
            // width 3 reports Game.7z.002.
            val width = chunks.first().first.groupValues[2].length
            val parsed = chunks
                .map { (match, document) -> match.groupValues[2].toIntOrNull()?.let { number -> number to document }
                    ?: throw DownloadException(ArchiveError.INVALID_VOLUMES, firstName) }
                .sortedBy { (number, _) -> number }
            // More than 128 volumes, a volume numbered zero, or duplicates reject the group. For
            // example, 001 and 0001 both parse to 1.
            if (parsed.size > 128 || parsed.any { (number, _) -> number < 1 } || parsed.map { (number, _) -> number }.distinct().size != parsed.size)
                throw DownloadException(ArchiveError.INVALID_VOLUMES, firstName)
            // Volumes must be numbered 1..n without gaps
            parsed.forEachIndexed { index, (number, _) ->
                if (number != index + 1) throw DownloadException(
                    ArchiveError.MISSING_VOLUME,
                    firstName.substringAfterLast('/') + "." + (index + 1).toString().padStart(width, '0'),
                )
            }
            // A standalone document with the same base name, ignoring case, would produce a second
            // archive for the same path.
            if (singles.any { logical -> logical.pathString.equals(firstName, true) })
                throw DownloadException(ArchiveError.INVALID_VOLUMES, firstName)
            // The path keeps the first chunk's spelling, and the volumes are passed in ascending
            // number order.
            singles += LocalArchive(firstName, ArchiveFormat.SEVEN_Z, parsed.map { (_, document) -> document })
        }
    // The final list is sorted case-insensitively by path.
    return singles.sortedBy { archive -> archive.pathString.lowercase() }
}
