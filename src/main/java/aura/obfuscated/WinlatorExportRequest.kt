/*
 * Holds an export name and zip flag; title simply returns name.
 */
package aura.obfuscated

data class WinlatorExportRequest(
    val name: String,
    val zip: Boolean,
) {
    val title: String get() = name
}
