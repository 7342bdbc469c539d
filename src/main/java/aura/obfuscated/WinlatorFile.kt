package aura.obfuscated

/**
 * Files default to accessible and not a link unless the caller says otherwise.
 */
internal data class WinlatorFile(
    val location: WinlatorLocation,
    val name: String,
    val directory: Boolean,
    val size: Long,
    val modified: Long,
    val accessible: Boolean = true,
    val link: Boolean = false,
) {
}
