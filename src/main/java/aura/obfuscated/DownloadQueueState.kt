/*
 * Holds two immutable sets of string keys, both empty by default.
 */
package aura.obfuscated

data class DownloadQueueState(
    val removed: Set<String> = emptySet(),
    val cancelling: Set<String> = emptySet(),
)
