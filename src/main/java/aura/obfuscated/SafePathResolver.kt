/*
 * Resolves a relative path inside a base directory: it turns backslashes into slashes, rejects
 * blank, absolute and drive-letter paths, and rejects segments with the reserved .aura- or
 * .aurora- prefixes.
 */
package aura.obfuscated

import java.io.File

internal object SafePathResolver {
    fun resolveInside(baseDirectory: File, relativePath: String): File {
        require(relativePath.isNotBlank()) { "文件路径为空" }
        val normalized = relativePath.replace('\\', '/')
        require(
            !normalized.startsWith('/') &&
                !Regex("^[A-Za-z]:").containsMatchIn(normalized)
        ) { "禁止绝对路径" }
        require(
            normalized.split('/').none { segment ->
                segment.startsWith(".aura-") ||
                    segment.startsWith(".aurora-")
            }
        ) { "禁止写入安装器保留路径" }
        // Canonical form resolves ".." and links, so "a/../../x" ends up outside the base and
        // fails the check, and so does a path that resolves to the base itself.
        val result = File(baseDirectory, normalized).canonicalFile
        val baseCanonical = baseDirectory.canonicalFile
        val basePath = baseCanonical.toPath()
        val resultPath = result.toPath()
        require(resultPath.startsWith(basePath) && resultPath != basePath) {
            "文件路径超出了游戏目录"
        }
        return result
    }
}

/** Archive entries are placed with the same checks. */
internal typealias ArchivePaths = SafePathResolver
