/*
 * One runtime's id, name, install source and versions, which may be null.
 */
package aura.obfuscated

data class RuntimeVersionEntry(
    val id: String,
    val name: String,
    val version: String?,
    val source: InstallSource,
    val bundledVersion: String? = null
)
