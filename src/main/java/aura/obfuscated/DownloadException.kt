/*
 * An IOException whose message is the ArchiveError code's name, carrying extra detail text.
 */
package aura.obfuscated

import java.io.IOException

class DownloadException(
    val code: ArchiveError,
    val detail: String = "",
    cause: Throwable? = null,
) : IOException(code.name, cause)
