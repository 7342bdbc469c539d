/*
 * Installs a driver directory from a bundled zip and checks whether an installed copy is current.
 * The constructor rejects an empty manifest or unsafe names. isUpToDate is a cheap check of names
 * and sizes, while install fully verifies by hash. install hashes the bundle stream while copying
 * it to a temp directory next to driverDir, extracts only entries the manifest lists, and verifies
 * every file. Only then does it replace driverDir with the temp directory.
 */
package aura.obfuscated

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.io.copyTo
import kotlin.io.use

class DriverBundle(
    val driverDir: File,
    private val expectedHash: String,
    private val manifest: DriverFileIndex,
    private val openBundle: () -> InputStream,
) {
    init {
        // Manifest names are used as plain file names inside the driver directory.
        require(
            manifest.files.isNotEmpty() &&
                manifest.files.keys.all { name ->
                    name.isNotBlank() &&
                        name != "." &&
                        name != ".." &&
                        "/" !in name &&
                        "\\" !in name
                },
        )
    }

    /**
     * Checks names, regular-file status and sizes but never hashes content, so a file whose bytes
     * changed but whose length stayed the same still counts as current. Any exception, such as a
     * missing directory, yields false.
     */
    fun isUpToDate(): Boolean =
        runCatching {
            val path = driverDir.toPath()
            hasMatchingManifestFiles(driverDir) &&
                !Files.isSymbolicLink(path) &&
                manifest.files.all { (name, entry) ->
                    val file = File(driverDir, name)
                    Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                        file.length() == entry.size
                }
        }.getOrDefault(false)

    fun install() {
        val parent = requireNotNull(driverDir.parentFile)
        if (Files.isSymbolicLink(parent.toPath())) {
            error("驱动目录异常")
        }
        // Creates missing ancestors before the temp directory is made inside the parent, because
        // that step needs the parent to exist.
        if (!parent.isDirectory && !parent.mkdirs()) {
            error("无法创建驱动目录")
        }
        // An existing directory that passes the full hash check is left untouched, so repeated
        // calls do no work.
        if (verifyFiles(driverDir)) {
            return
        }

        // Unpack into a sibling temp directory and swap it in only after full verification.
        val temp =
            Files.createTempDirectory(
                parent.toPath(),
                ".aura-driver-",
            ).toFile()
        try {
            val archive = File(temp, "bundle.zip")
            val digest = MessageDigest.getInstance("SHA-256")
            // The digest sees every byte as it is copied, so the bundle is read once and hashed
            // without a second pass.
            DigestInputStream(openBundle.invoke().buffered(), digest).use { validating ->
                FileOutputStream(archive).use { output ->
                    validating.copyTo(output)
                }
            }
            // expectedHash must be lowercase hex, because hexOf only produces lowercase.
            check(Digests.hexOf(digest.digest()) == expectedHash) {
                "内置图形驱动包校验失败"
            }
            ZipFile(archive).use { zip ->
                val names = mutableSetOf<String>()
                zip.entries().toList().forEach { entry ->
                    val expected = manifest.files[entry.name]
                    // names.add returns false for a repeated entry name, so duplicates fail. An
                    // entry whose size the zip does not record (-1) also fails the size
                    // comparison.
                    check(
                        expected != null &&
                            !entry.isDirectory &&
                            names.add(entry.name) &&
                            entry.size == expected.size,
                    ) {
                        "内置图形驱动清单不匹配"
                    }
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(File(temp, entry.name)).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                // names only ever holds manifest keys, so equality means no manifest file was
                // absent from the zip.
                check(names == manifest.files.keys) {
                    "内置图形驱动文件缺失"
                }
            }
            // bundle.zip is still in temp here but does not affect the result, because only .json
            // names are compared against the listing.
            check(verifyFiles(temp)) {
                "内置图形驱动文件校验失败"
            }
            check(archive.delete())
            // Files.move without REPLACE_EXISTING throws if the target exists, so the old
            // directory must be gone first.
            deleteRecursively(driverDir.toPath())
            Files.move(temp.toPath(), driverDir.toPath())
        } finally {
            // After a successful move the temp path no longer exists, and deleteRecursively
            // returns at its existence check.
            deleteRecursively(temp.toPath())
        }
    }

    private fun verifyFiles(directory: File): Boolean =
        runCatching {
            if (!hasMatchingManifestFiles(directory)) {
                return false
            }
            if (Files.isSymbolicLink(directory.toPath())) {
                return false
            }
            manifest.files.all { (name, entry) ->
                val file = File(directory, name)
                Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                    file.length() == entry.size &&
                    FileInputStream(file).use(Digests::hashStream) ==
                    entry.sha256
            }
        }.getOrDefault(false)

    /**
     * Compares only the .json names found on disk with the manifest's .json names. A null listing,
     * for a missing directory or a non-directory, never equals a set, so the result is false.
     */
    private fun hasMatchingManifestFiles(directory: File): Boolean =
        directory.listFiles { _, name ->
            name.isManifestFile()
        }?.map { it.name }?.toSet() ==
            manifest.files.keys.filter {
                it.isManifestFile()
            }.toSet()

    private fun String.isManifestFile(): Boolean =
        endsWith(".json")

    /**
     * walkFileTree does not follow symbolic links by default, so a link is deleted as an entry
     * rather than through its target.
     */
    private fun deleteRecursively(path: Path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return
        }
        Files.walkFileTree(
            path,
            object : SimpleFileVisitor<Path>() {
                override fun visitFile(
                    file: Path,
                    attrs: BasicFileAttributes,
                ): FileVisitResult {
                    Files.delete(file)
                    return FileVisitResult.CONTINUE
                }

                // Runs after a directory's contents are deleted, so the directory is empty when
                // removed. A listing error is rethrown and stops the walk.
                override fun postVisitDirectory(
                    directory: Path,
                    exception: IOException?,
                ): FileVisitResult {
                    if (exception != null) {
                        throw exception
                    }
                    Files.delete(directory)
                    return FileVisitResult.CONTINUE
                }
            },
        )
    }

    private companion object Digests {
        /**
         * Reads 64 KiB chunks until read returns -1. The caller owns and closes the stream.
         */
        fun hashStream(input: InputStream): String =
            MessageDigest.getInstance("SHA-256").let { digest ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    digest.update(buffer, 0, read)
                }
                digest.digest().toHex()
            }

        fun hexOf(bytes: ByteArray): String =
            bytes.toHex()

        /**
         * Each byte becomes two lowercase digits, for example -1 becomes "ff", so a 32-byte
         * SHA-256 gives 64 characters.
         */
        private fun ByteArray.toHex(): String = joinToString("") {
            "%02x".format(it)
        }
    }
}
