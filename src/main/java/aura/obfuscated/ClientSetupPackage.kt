/*
 * Describes an executable download; construction throws IllegalArgumentException unless filename,
 * hash and size limit are well formed.
 */
package aura.obfuscated

data class ClientSetupPackage(
    val filename: String,
    val url: String,
    val sha256: String,
    val allowedHosts: Set<String>,
    val maxBytes: Long,
) {
    init {
        // Only letters, digits and hyphens before ".exe", so no path separators.
        require(filename.matches(Regex("[A-Za-z0-9-]+\\.exe")))
        require(sha256.matches(Regex("[0-9a-fA-F]{64}")))
        require(maxBytes > 0)
    }
}
