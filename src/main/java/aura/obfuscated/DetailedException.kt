/*
 * Exception that exposes its message as the detail property, with an optional cause.
 */
package aura.obfuscated

internal class DetailedException(
    val detail: String,
    cause: Throwable? = null,
) : Exception(detail, cause)
