/*
 * Pairs a token string with the Long value at which it expires.
 */
package aura.obfuscated

data class CdnToken(
    val value: String,
    val expiresAt: Long,
)
