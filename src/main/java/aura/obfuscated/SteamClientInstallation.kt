/*
 * Describes a Steam client executable in a container, with a key in the form
 * "containerId:executablePath".
 */
package aura.obfuscated

import java.io.File

data class SteamClientInstallation(
    val containerId: Int,
    val containerName: String,
    val executable: File,
    val windowsPath: String,
) {
    val key: String get() = "$containerId:${executable.path}"
}
