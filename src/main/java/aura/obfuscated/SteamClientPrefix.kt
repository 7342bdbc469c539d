/*
 * Value holding a prefix's id, name, root directory and drive-name-to-directory map, empty by
 * default.
 */
package aura.obfuscated

import java.io.File

data class SteamClientPrefix(
    val id: Int,
    val name: String,
    val root: File,
    val drives: Map<String, File> = emptyMap(),
)
