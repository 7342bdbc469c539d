/*
 * Holds preview text with a flag marking it as truncated.
 */
package aura.obfuscated

data class FilePreview(
    val text: String,
    val truncated: Boolean,
) {
    val textValue: String get() = text
}
