/*
 * Describes one archive entry: its path, size, directory flag, optional CRC and link or
 * special-file marker.
 */
package aura.obfuscated

internal data class LocalArchiveEntry(
    val path: String,
    val size: Long,
    val directory: Boolean,
    val crc: Long? = null,
    val linkOrSpecial: Boolean = false,
)
