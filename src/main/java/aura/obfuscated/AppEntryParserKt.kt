/*
 * Turns a JSON reply holding an "items" array into at most one SteamArtworkMatch whose name, once
 * cleaned and normalized, equals the requested name.
 */
package aura.obfuscated

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

internal fun parseMatchingApp(json: String, name: String): SteamArtworkMatch? {
    val wanted = IdUtils.normalizeName(NameNormalizer.cleanName(name))
    // A name that normalizes to blank can never match, so the function returns early.
    if (wanted.isBlank()) return null
    // Entries that share an id collapse into one. Two different matching ids give null, and so
    // does no match at all.
    return (Json.parseToJsonElement(json).jsonObject["items"] as? JsonArray).orEmpty()
        .mapNotNull { item ->
            val obj = item as? JsonObject ?: return@mapNotNull null
            val type = (obj["type"] as? JsonPrimitive)?.contentOrNull
            // Items with no type field are still accepted.
            if (type != null && type != "app") return@mapNotNull null
            val id = (obj["id"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
            val itemName = (obj["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // Ids must lie between 1 and 1,499,999,999.
            if (id !in 1..<1_500_000_000 ||
                IdUtils.normalizeName(itemName) != wanted
            ) {
                return@mapNotNull null
            }
            SteamArtworkMatch(id, NameNormalizer.cleanName(itemName))
        }
        .distinctBy(SteamArtworkMatch::id)
        .singleOrNull()
}
