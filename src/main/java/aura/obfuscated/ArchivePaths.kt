package aura.obfuscated

import java.io.File

object ArchivePaths {
    /**
     * Resolves a sanitized entry path under root; a path that leaves root is refused.
     */
    fun resolveInside(root: File, path: String): File {
        val base = root.canonicalFile
        val file = File(base, path).canonicalFile
        if (file != base && !file.path.startsWith(base.path + File.separator)) {
            throw DownloadException(ArchiveError.UNSAFE_PATH, path)
        }
        return file
    }
}
