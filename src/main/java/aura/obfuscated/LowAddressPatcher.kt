/*
 * Switches a game executable between one known original and one known patched form, each
 * identified by SHA-256 and size. applyOrRestore checks the current file and creates or verifies a
 * hidden backup of the original beside it. It then builds the wanted version in a temp file from
 * that backup, with byte edits when enabling, verifies its hash and atomically moves it over the
 * executable. checkCancelled runs before every buffer read and before each move, so cancelling
 * works by throwing from it.
 */
package aura.obfuscated

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * fileMover is used only to place the backup. The default move has no REPLACE_EXISTING, so an
 * existing backup raises FileAlreadyExistsException, which applyOrRestore tolerates.
 */
class LowAddressPatcher(
    private val originalHash: String,
    private val patchedHash: String,
    private val expectedSize: Long,
    private val patches: List<LowVaByteEdit>,
    private val fileMover: (File, File) -> Unit = { source, target -> Files.move(source.toPath(), target.toPath()) },
) {

    // Returns OFF, EXTERNAL_FILE_PRESERVED, ORIGINAL, ALREADY_APPLIED, APPLIED or RESTORED, and
    // throws before touching the executable when a check fails. Synchronization covers calls on
    // this instance only.
    @Synchronized
    fun applyOrRestore(
        gameExecutable: File,
        enabled: Boolean,
        checkCancelled: () -> Unit = {},
    ): String {
        val backup = backupFile(gameExecutable)
        // Backup existence is sampled once here and decides both the unknown-version result and
        // whether a backup gets created.
        val backupExisted = Files.exists(backup.toPath(), LinkOption.NOFOLLOW_LINKS)
        if (!Files.isRegularFile(gameExecutable.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw IllegalStateException("游戏启动文件不是普通文件，未修改。")
        }
        val currentHash = sha256Hex(gameExecutable, checkCancelled)
        // A file matching neither hash is never modified. When disabled, it is left as is and
        // reported as EXTERNAL_FILE_PRESERVED if a backup exists, otherwise OFF.
        if (currentHash != originalHash && currentHash != patchedHash) {
            if (!enabled) {
                return if (backupExisted) "EXTERNAL_FILE_PRESERVED" else "OFF"
            }
            throw IllegalStateException("低地址兼容不支持当前游戏文件版本，未修改。请关闭该选项后启动。")
        }
        if (gameExecutable.length() != expectedSize) {
            throw IllegalStateException("游戏文件大小不匹配，未修改。")
        }
        if (!enabled && !backupExisted && currentHash == originalHash) {
            // Ordinary launches should not create or modify a backup for an
            // already clean installation.
            return "OFF"
        }

        if (!backupExisted) {
            // The backup is a plain copy of the current file, so only an unpatched file can seed
            // it.
            if (currentHash != originalHash) {
                throw IllegalStateException("缺少原始游戏备份，未修改启动文件。")
            }
            val backupTemp = copyToTempFile(gameExecutable, checkCancelled)
            try {
                // Hashing the copy again catches a file that changed while it was being copied.
                val tempHash = sha256Hex(backupTemp, checkCancelled)
                if (tempHash != originalHash) {
                    throw IllegalStateException("原始游戏备份校验失败，未修改启动文件。")
                }
                checkCancelled()
                try {
                    fileMover(backupTemp, backup)
                } catch (_: FileAlreadyExistsException) {
                    // Another caller created the backup first; it is verified below.
                } catch (error: IOException) {
                    throw IOException(
                        "无法保存原始游戏备份（${error.javaClass.simpleName}），未修改启动文件。",
                        error,
                    )
                } catch (error: UnsupportedOperationException) {
                    throw IllegalStateException("游戏目录不支持保存原始备份，未修改启动文件。", error)
                }
                // Verifying after the move also covers a backup that another caller created first.
                verifyOriginal(backup, checkCancelled)
            } finally {
                backupTemp.delete()
            }
        } else {
            verifyOriginal(backup, checkCancelled)
        }

        // Disabling targets the original hash, so the temp copy made from the backup gets no edits
        // and is only re-verified.
        val target = if (enabled) patchedHash else originalHash
        if (currentHash == target) {
            return if (enabled) "ALREADY_APPLIED" else "ORIGINAL"
        }

        // Stage the executable beside it so an interrupted write can never be
        // observed by the game as a partially-modified startup file.
        val temp = copyToTempFile(backup, checkCancelled)
        try {
            if (enabled) {
                RandomAccessFile(temp, "rw").use { output ->
                    patches.forEach { edit ->
                        output.seek(edit.offset)
                        // Each edit must find its expected byte at the offset before the candidate
                        // is written. read() returns -1 past end of file, so that case fails the
                        // comparison.
                        val original = output.read()
                        if (original != edit.original) {
                            throw IllegalStateException("兼容参数校验失败，未修改启动文件。")
                        }
                        output.seek(edit.offset)
                        output.write(edit.candidate)
                    }
                    output.fd.sync()
                }
            }
            if (sha256Hex(temp, checkCancelled) != target) {
                throw IllegalStateException("兼容文件校验失败，未修改启动文件。")
            }
            // Re-hashing the live executable just before the swap aborts if another process
            // changed it during preparation.
            if (sha256Hex(gameExecutable, checkCancelled) != currentHash) {
                throw IllegalStateException("游戏文件在准备期间发生变化，已停止替换。")
            }
            checkCancelled()
            // The temp file lives in the same directory, which lets the atomic replace stay on one
            // filesystem.
            Files.move(
                temp.toPath(),
                gameExecutable.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temp path no longer exists; on failure, this removes the
            // staged file.
            temp.delete()
        }
        return if (enabled) "APPLIED" else "RESTORED"
    }

    // For game.exe the backup is .game.exe.aura-low-va-original in the same directory.
    private fun backupFile(gameExecutable: File): File =
        File(
            gameExecutable.parentFile,
            ".${gameExecutable.name}.aura-low-va-original",
        )

    // The conditions short-circuit in order: file type, then the cheap size check, then the full
    // hash.
    private fun verifyOriginal(backup: File, checkCancelled: () -> Unit) {
        val validOriginal =
            Files.isRegularFile(backup.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                backup.length() == expectedSize &&
                sha256Hex(backup, checkCancelled) == originalHash

        if (!validOriginal) {
            throw IllegalStateException("原始游戏备份校验失败，未修改启动文件。")
        }
    }

    private fun copyToTempFile(
        source: File,
        checkCancelled: () -> Unit,
    ): File {
        val directory = source.absoluteFile.parentFile
            ?: throw IllegalStateException("无法确定游戏文件所在目录，未修改。")
        val temp = Files.createTempFile(
            directory.toPath(),
            ".aura-low-va-",
            ".tmp",
        ).toFile()
        try {
            source.inputStream().use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        checkCancelled()
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                    output.fd.sync()
                }
            }
        } catch (error: Throwable) {
            // Any failure, including an exception thrown by checkCancelled, removes the partial
            // temp file before rethrowing.
            temp.delete()
            throw error
        }
        return temp
    }

    private fun sha256Hex(file: File, checkCancelled: () -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                checkCancelled()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // The hex is lowercase with two digits per byte, so originalHash and patchedHash must be
        // 64 lowercase hex characters for the exact string comparisons to match.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
