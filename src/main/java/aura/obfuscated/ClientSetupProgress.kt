/*
 * Pairs received with an optional total; percent is null unless total is positive, otherwise
 * clamped 0–100.
 */
package aura.obfuscated

data class ClientSetupProgress(
    val received: Long = 0L,
    val total: Long? = null,
) {
    val percent: Int?
        get() = total?.takeIf { it > 0L }?.let { size ->
            ((received * 100L) / size).coerceIn(0L, 100L).toInt()
        }
}
