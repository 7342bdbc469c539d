/*
 * Stages a dependency installer inside a Wine prefix and reads its status file back.
 * prepareInstallation checks the prefix paths, copies the installer in atomically, and writes a
 * CRLF batch script and a PREPARED status. It returns the cmd.exe path, its arguments and the
 * status file. readSetupStatus later accepts only values in allStates.
 */
package aura.obfuscated

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object SetupFiles {
    const val SETUP_STATUS_KEY = "aura_ubisoft_setup_status"

    val allStates: Set<String> = setOf(
        "PREPARED",
        "INSTALLING",
        "INSTALLED",
        "INSTALL_FAILED",
        "REGISTRATION_FAILED",
        "CANCELLED",
    )
    /**
     * Subset of allStates after which no further status change is expected.
     */
    val terminalStates: Set<String> = setOf(
        "INSTALLED",
        "INSTALL_FAILED",
        "REGISTRATION_FAILED",
        "CANCELLED",
    )

    fun readSetupStatus(file: File): String? {
        return runCatching {
            // Oversized files are rejected before reading. Reading 65 bytes and trimming turns
            // "INSTALLED\r\n" into INSTALLED, while unknown text or an I/O error yields null.
            if (Files.isSymbolicLink(file.toPath()) || !file.isFile || file.length() > 64L) return null
            FileInputStream(file).use { inputStream ->
                String(inputStream.readNBytes(65), Charsets.US_ASCII).trim()
            }.takeIf { it in allStates }
        }.getOrNull()
    }

    fun prepareInstallation(
        prefixDirectory: File,
        installerFile: File,
        installerPackage: ClientSetupPackage,
        statusDirectoryName: String,
        installerScript: String,
    ): StagedDependencySetup {
        // Keeps the name a single safe path segment that can be embedded in the command line
        // returned below.
        require(statusDirectoryName matches Regex("""\.aura-[a-z0-9-]+-setup"""))
        val rootDirectory = prefixDirectory.canonicalFile
        val driveDirectory = File(rootDirectory, ".wine/drive_c").canonicalFile
        // Comparing canonical paths makes a .wine or drive_c link that leads outside the prefix
        // fail here.
        check(driveDirectory.toPath().startsWith(rootDirectory.toPath())) { "Invalid container drive" }
        val statusDirectory = File(driveDirectory, statusDirectoryName)
        // A canonical form equal to the raw path rejects links anywhere in the chain; an existing
        // directory is reused.
        check(
            !Files.isSymbolicLink(statusDirectory.toPath()) &&
                statusDirectory.canonicalFile == statusDirectory &&
                (statusDirectory.isDirectory || statusDirectory.mkdirs()),
        ) { "Cannot prepare dependency installer directory" }
        val wineCommandFile = File(driveDirectory, "windows/system32/cmd.exe")
        check(wineCommandFile.isFile) { "Wine command component is not ready" }

        val statusFile = File(statusDirectory, "setup-status.txt")
        val installerFileDestination = File(statusDirectory, installerPackage.filename)
        val scriptFile = File(statusDirectory, "install.cmd")
        listOf(statusFile, installerFileDestination, scriptFile).forEach { file ->
            check(!Files.isSymbolicLink(file.toPath()) && file.canonicalFile == file) { "Invalid installer path" }
        }

        // Creating the temp file beside the destination keeps ATOMIC_MOVE within one filesystem;
        // after a successful move the delete finds nothing.
        val temporaryInstaller = File.createTempFile("setup-", ".tmp", statusDirectory)
        try {
            Files.copy(installerFile.toPath(), temporaryInstaller.toPath(), StandardCopyOption.REPLACE_EXISTING)
            Files.move(
                temporaryInstaller.toPath(),
                installerFileDestination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (error: Throwable) {
            temporaryInstaller.delete()
            throw error
        }
        temporaryInstaller.delete()
        // cmd.exe expects CRLF line endings.
        scriptFile.writeText(installerScript.replace("\n", "\r\n"), Charsets.US_ASCII)
        statusFile.writeText("PREPARED\r\n", Charsets.US_ASCII)
        // /c runs the script via its drive C path and exits; /d skips AutoRun commands.
        return StagedDependencySetup(wineCommandFile, "/d /c C:\\$statusDirectoryName\\install.cmd", statusFile)
    }
}
