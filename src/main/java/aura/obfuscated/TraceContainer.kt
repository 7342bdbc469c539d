/*
 * Value holding an id, name and installed flag, with equality over all three.
 */
package aura.obfuscated

data class TraceContainer(
    val id: Int,
    val name: String,
    val installed: Boolean,
)
