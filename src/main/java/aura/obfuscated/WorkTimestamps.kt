/*
 * Reads a WorkInfo's creation time from its first "created:" tag.
 */
package aura.obfuscated

import androidx.work.WorkInfo

private fun WorkInfo.getCreatedTimeMillis(): Long {
    val tag = tags.firstOrNull { it.startsWith("created:") }
    return tag?.substringAfter(':')?.toLongOrNull() ?: 0L
}
