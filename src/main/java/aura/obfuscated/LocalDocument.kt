package aura.obfuscated

/**
 * As a data class, equality compares path, uri and size together.
 */
data class LocalDocument(
    val path: String,
    val uri: String,
    val size: Long
)
