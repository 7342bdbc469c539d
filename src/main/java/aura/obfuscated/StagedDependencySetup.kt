/*
 * Groups a dependency setup command file, its argument string and status file.
 */
package aura.obfuscated

import java.io.File

data class StagedDependencySetup(
    val command: File,
    val arguments: String,
    val status: File,
)
