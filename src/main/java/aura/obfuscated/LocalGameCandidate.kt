package aura.obfuscated

/**
 * Plain data; equality compares every field, including both lists.
 */
data class LocalGameCandidate(
    val name: String,
    val root: String,
    val files: List<FileEntry>,
    val executables: List<String>,
    val installer: Boolean
)

/** A folder group found in an import is a game candidate. */
typealias FolderGroup = LocalGameCandidate
