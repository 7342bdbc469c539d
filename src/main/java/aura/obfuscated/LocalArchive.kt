/*
 * Describes an archive file by its slash-separated path, and its names come from the last segment:
 * "/a/My_Book.zip" displays as "My Book".
 */
package aura.obfuscated

data class LocalArchive(
    val path: String,
    val format: ArchiveFormat,
    val volumes: List<FileEntry>,
) {
    val pathString: String get() = path
    val fileName: String get() = path.substringAfterLast('/')
    val displayName: String get() = fileName.substringBeforeLast('.').replace('_', ' ')
}
