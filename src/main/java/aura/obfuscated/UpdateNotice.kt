/*
 * Immutable notice holding an identifier, a title and detail text.
 */
package aura.obfuscated

internal data class UpdateNotice(val id: String, val title: String, val detail: String)
