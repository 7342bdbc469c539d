package aura.obfuscated

/**
 * A container offered for the Ubisoft wait trace, and whether its Ubisoft client was found.
 */
data class UbisoftTraceContainer(
    val id: Int,
    val name: String,
    val installed: Boolean,
)
