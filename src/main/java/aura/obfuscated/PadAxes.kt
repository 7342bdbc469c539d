package aura.obfuscated

/**
 * Every axis defaults to 0f, so unset axes read as zero.
 */
internal data class PadAxes(
    val lx: Float = 0f,
    val ly: Float = 0f,
    val rx: Float = 0f,
    val ry: Float = 0f,
    val lt: Float = 0f,
    val rt: Float = 0f,
    val hatX: Float = 0f,
    val hatY: Float = 0f,
)
