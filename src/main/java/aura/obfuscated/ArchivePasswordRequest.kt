/*
 * Holds an id, a name and a retry flag as one immutable value.
 */
package aura.obfuscated

data class ArchivePasswordRequest(
    val id: Long,
    val name: String,
    val retry: Boolean,
)
