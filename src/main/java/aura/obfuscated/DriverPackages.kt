/*
 * Validates graphics component archives before use, failing through check or require exceptions
 * with the first rule that breaks. extractDriverPackage unpacks a flat zip into outputDirectory,
 * records each file's size and SHA-256, then reads the one JSON manifest to confirm schema,
 * vendor, minimum API, name and entry library, and checks that every .so is a 64-bit little-endian
 * AArch64 ELF. verifyComponentPackage streams a zstd-compressed tar without writing anything,
 * accepting only DLLs under system32/ and syswow64/ whose PE machine type suits their directory.
 * Both share the per-entry and total size caps.
 */
package aura.obfuscated

import com.github.luben.zstd.ZstdInputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

internal object DriverPackages {
    /**
     * A name must start with a letter or digit and has 1 to 101 characters with no slash, so each
     * zip entry maps to a direct child of outputDirectory and names such as ".." cannot match.
     */
    val FILE_NAME_PATTERN = Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,100}")
    /**
     * 64 MiB per entry and 256 MiB summed over one archive.
     */
    const val MAX_ENTRY_SIZE = 64L * 1024L * 1024L
    const val MAX_TOTAL_SIZE = 256L * 1024L * 1024L
    /**
     * Reads to end of stream in 64 KiB chunks without closing it, returning 64 lowercase hex
     * characters; masking with 255 turns a byte such as -85 into 171, printed as "ab".
     */
    fun sha256Hex(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().joinToString("", postfix = "") { byte ->
            "%02x".format(byte.toInt() and 255)
        }
    }

    fun hashFile(file: File): String {
        return file.inputStream().use(this::sha256Hex)
    }

    /**
     * Returns entry name to ComponentFile(size, hash) in archive order; files written before a
     * failing check are left in outputDirectory by this method.
     */
    fun extractDriverPackage(archive: File, outputDirectory: File, expectedDriverTag: String, androidApi: Int): Map<String, ComponentFile> {
        val files: MutableMap<String, ComponentFile> = LinkedHashMap<String, ComponentFile>()
        var totalSize: Long = 0L
        ZipFile(archive).use { zipFile ->
            zipFile.entries().asSequence().forEach { entry ->
                check(!entry.isDirectory) { "\u9a71\u52a8\u538b\u7f29\u5305\u7ed3\u6784\u4e0d\u53d7\u652f\u6301" }
                check(FILE_NAME_PATTERN.matches(entry.name)) { "\u9a71\u52a8\u538b\u7f29\u5305\u7ed3\u6784\u4e0d\u53d7\u652f\u6301" }
                // Counted before insertion, so at most 32 entries are accepted.
                check(files.size < 32) { "\u9a71\u52a8\u538b\u7f29\u5305\u7ed3\u6784\u4e0d\u53d7\u652f\u6301" }
                check(!files.containsKey(entry.name)) { "\u9a71\u52a8\u538b\u7f29\u5305\u7ed3\u6784\u4e0d\u53d7\u652f\u6301" }
                // Rejects empty entries and the size -1 reported when it is unknown.
                check(entry.size in 1..MAX_ENTRY_SIZE) { "\u9a71\u52a8\u538b\u7f29\u5305\u7ed3\u6784\u4e0d\u53d7\u652f\u6301" }
                totalSize += entry.size
                // Four 64 MiB entries total exactly 256 MiB and pass; one more byte fails.
                check(totalSize <= MAX_TOTAL_SIZE) { "\u9a71\u52a8\u5305\u89e3\u538b\u5927\u5c0f\u8d85\u51fa\u9650\u5236" }
                val outputFile = File(outputDirectory, entry.name)
                var copied: Long = 0L
                zipFile.getInputStream(entry).use { input ->
                    outputFile.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // Checked before writing, so data beyond the declared size is never
                            // written.
                            check(copied <= entry.size) { "\u9a71\u52a8\u6587\u4ef6\u5927\u5c0f\u4e0d\u5339\u914d" }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // Catches a stream that ended short of the declared size.
                check(copied == entry.size)
                // The hash is computed from the file on disk after writing.
                files[entry.name] = ComponentFile(copied, hashFile(outputFile))
            }
        }
        val manifestFiles = files.keys.filter { it.endsWith(".json") }
        val manifestFileName = manifestFiles.singleOrNull()
        // singleOrNull is null for zero or several .json entries.
        check(manifestFileName != null) { "\u9a71\u52a8\u6e05\u5355\u5fc5\u987b\u552f\u4e00" }
        // Bounds the manifest before readText loads it whole.
        check(files.getValue(manifestFileName).size < 32768)
        val manifest = Json.parseToJsonElement(File(outputDirectory, manifestFileName).readText()).jsonObject
        // A missing key gives null and fails the check; a value of the wrong JSON type makes the
        // accessor throw instead.
        check(manifest["schemaVersion"]?.jsonPrimitive?.int == 1) { "\u4e0d\u652f\u6301\u6b64\u9a71\u52a8\u6e05\u5355" }
        check(manifest["vendor"]?.jsonPrimitive?.content == "Qualcomm") { "\u4e0d\u652f\u6301\u6b64\u9a71\u52a8\u6e05\u5355" }
        val requiredApi = manifest["minApi"]?.jsonPrimitive?.int
        // minApi 29 with androidApi 33 passes; minApi 34 fails.
        check(requiredApi != null && requiredApi <= androidApi) { "\u9a71\u52a8\u9700\u8981\u66f4\u65b0\u7684 Android \u7cfb\u7edf" }
        // Tag "1.2" requires the name "v1.2".
        check(manifest["name"]?.jsonPrimitive?.content == "v$expectedDriverTag") { "\u9a71\u52a8\u7248\u672c\u4e0e\u53d1\u5e03\u4fe1\u606f\u4e0d\u4e00\u81f4" }
        val library = manifest["libraryName"]?.jsonPrimitive?.content
        check(library != null) { "\u9a71\u52a8\u7f3a\u5c11\u5165\u53e3" }
        // The entry library must be one of the extracted files and end in .so.
        check(library in files && FILE_NAME_PATTERN.matches(library) && library.endsWith(".so")) { "\u9a71\u52a8\u5165\u53e3\u4e0d\u53d7\u652f\u6301" }
        // Every .so is checked, not only the entry library.
        for (fileName in files.keys.filter { it.endsWith(".so") }) {
            val header = File(outputDirectory, fileName).inputStream().use { it.readNBytes(20) }
            check(header.size == 20) { "\u9a71\u52a8\u4e0d\u662f ARM64 ELF" }
            // ELF magic: 0x7F followed by "ELF".
            check(header.take(4) == listOf<Byte>(127, 69, 76, 70)) { "\u9a71\u52a8\u4e0d\u662f ARM64 ELF" }
            // 64-bit, little-endian, machine type AArch64 (183)
            check(header[4] == 2.toByte() && header[5] == 1.toByte() && header[18] == 183.toByte() && header[19] == 0.toByte()) { "\u9a71\u52a8\u4e0d\u662f ARM64 ELF" }
        }
        return files
    }

    /**
     * Throws IllegalArgumentException for QUALCOMM; every kind except DXVK is checked against the
     * d3d12 set.
     */
    fun verifyComponentPackage(archive: File, component: ComponentKind) {
        require(component != ComponentKind.QUALCOMM)
        val architectures = setOf("system32", "syswow64")
        val requiredDlls = if (component == ComponentKind.DXVK) {
            setOf("d3d9.dll", "d3d10core.dll", "d3d11.dll", "dxgi.dll")
        } else {
            setOf("d3d12.dll", "d3d12core.dll")
        }
        // d3d8.dll may appear for DXVK but is not required.
        val acceptedDlls = if (component == ComponentKind.DXVK) requiredDlls + "d3d8.dll" else requiredDlls
        val actualPaths = linkedSetOf<String>()
        var entryCount = 0
        var totalSize = 0L
        ZstdInputStream(archive.inputStream().buffered()).use { zstd ->
            TarArchiveInputStream(zstd).use { tar ->
                while (true) {
                    val entry = tar.nextEntry ?: break
                    entryCount++
                    check(entryCount <= 32) { "\u7ec4\u4ef6\u5305\u6587\u4ef6\u8fc7\u591a" }
                    // Makes "./system32/dxgi.dll" and "system32/dxgi.dll" the same path.
                    val path = entry.name.removePrefix("./")
                    if (entry.isDirectory) {
                        // "" is the root entry "./" after stripping.
                        check(path in setOf("", "system32/", "syswow64/")) { "\u7ec4\u4ef6\u5305\u76ee\u5f55\u4e0d\u53d7\u652f\u6301" }
                        continue
                    }
                    val parts = path.split('/')
                    check(!entry.isLink && !entry.isSymbolicLink && entry.isFile) { "\u7ec4\u4ef6\u5305\u5305\u542b\u975e\u9884\u671f\u6587\u4ef6" }
                    // add returns false on a repeated path, so duplicates fail; two parts rules
                    // out nesting.
                    check(parts.size == 2 && parts[0] in architectures && parts[1] in acceptedDlls && actualPaths.add(path)) { "\u7ec4\u4ef6\u5305\u5305\u542b\u975e\u9884\u671f\u6587\u4ef6" }
                    check(entry.size in 256..MAX_ENTRY_SIZE) { "\u7ec4\u4ef6\u6587\u4ef6\u5927\u5c0f\u5f02\u5e38" }
                    totalSize += entry.size
                    check(totalSize <= MAX_TOTAL_SIZE) { "\u7ec4\u4ef6\u5305\u89e3\u538b\u5927\u5c0f\u8d85\u51fa\u9650\u5236" }
                    // Fewer bytes than requested come back only if the entry ends early.
                    val header = tar.readNBytes(minOf(entry.size, 4096L).toInt())
                    check(header.size >= 64 && header[0] == 'M'.code.toByte() && header[1] == 'Z'.code.toByte()) { "\u4e0d\u662f Windows DLL" }
                    // Little-endian offset of the PE header, stored at 0x3C
                    val peOffset = header[60].toLong().and(255).or(header[61].toLong().and(255).shl(8)).or(header[62].toLong().and(255).shl(16)).or(header[63].toLong().and(255).shl(24))
                    // Leaves room for the 4-byte signature and 2-byte machine field inside the
                    // header; with 4096 bytes read, peOffset may be at most 4090.
                    check(peOffset in 64..header.size - 6) { "DLL \u5934\u90e8\u4e0d\u53d7\u652f\u6301" }
                    val offset = peOffset.toInt()
                    // Signature "PE" followed by two zero bytes.
                    check(header[offset] == 80.toByte() && header[offset + 1] == 69.toByte() && header[offset + 2] == 0.toByte() && header[offset + 3] == 0.toByte())
                    val machine = header[offset + 4].toInt().and(255).or(header[offset + 5].toInt().and(255).shl(8))
                    // x86-64 for system32, i386 for syswow64
                    check(machine == if (parts[0] == "system32") 34404 else 332) { "DLL \u67b6\u6784\u4e0d\u5339\u914d" }
                    // Drains the rest of the entry to confirm its full length, since tar.read
                    // returns -1 at the entry's end.
                    var verified = header.size.toLong()
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = tar.read(buffer)
                        if (read < 0) break
                        verified += read
                    }
                    check(verified == entry.size) { "DLL \u6587\u4ef6\u4e0d\u5b8c\u6574" }
                }
            }
        }
        // Each required DLL must exist in both directories, so DXVK needs eight paths.
        check(architectures.all { architecture -> requiredDlls.all { dll -> "$architecture/$dll" in actualPaths } }) { "\u7ec4\u4ef6\u5305\u7f3a\u5c11\u5fc5\u8981 DLL" }
    }
}
