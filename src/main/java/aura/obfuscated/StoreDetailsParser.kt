/*
 * Turns a Steam store app-details JSON payload into SteamStoreDetails. parseStoreDetails needs the
 * app's entry with success true and a data object. From it, the function derives plain-text
 * minimum requirements, a storage line and up to three wallpaper URLs. stripHtml, helped by
 * decodeEntity and collapseWhitespace, reduces HTML to trimmed, non-blank lines. getString yields
 * "" for missing or non-primitive values.
 */
package aura.obfuscated

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun parseStoreDetails(payload: String, appId: Int): SteamStoreDetails {
    // A missing entry, or success not true, throws IllegalStateException. getValue throws
    // NoSuchElementException when "data" is absent.
    val data = Json.parseToJsonElement(payload).jsonObject[appId.toString()]
        ?.jsonObject
        ?.takeIf { it["success"]?.jsonPrimitive?.booleanOrNull == true }
        ?.getValue("data")
        ?.jsonObject
        ?: throw IllegalStateException("Store details unavailable")
    val requirementsHtml = data["pc_requirements"]
        ?.let { it as? JsonObject }
        ?.let { getString(it, "minimum") }
        .orEmpty()
    val requirementsText = stripHtml(requirementsHtml)
    // Takes the first line that names storage in English or Chinese. The value after an ASCII or
    // full-width colon is kept, e.g. "Storage: 50 GB available space" gives "50 GB available
    // space". With no colon, substringAfter keeps the whole line.
    val storage = requirementsText.lineSequence()
        .firstOrNull { line ->
            Regex(
                "(?i)存储空间|储存空间|硬盘|storage|hard (?:disk|drive)|disk space",
            ).containsMatchIn(line)
        }
        ?.substringAfter(':')
        ?.substringAfter('：')
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    // background_raw comes first, then up to eight screenshots. Empty strings fail URL parsing and
    // are dropped.
    val background = buildList {
        add(getString(data, "background_raw"))
        (data["screenshots"] as? JsonArray).orEmpty()
            .take(8)
            .mapNotNull { it as? JsonObject }
            .forEach { add(getString(it, "path_full")) }
    }
        // Only https Steam CDN assets that belong to this app are kept.
        .filter { raw ->
            val url = raw.takeIf { it.length <= 2048 }?.toHttpUrlOrNull()
            url != null &&
                url.scheme == "https" &&
                url.username.isEmpty() &&
                url.password.isEmpty() &&
                url.host.endsWith(".steamstatic.com") &&
                (
                    url.encodedPath.startsWith("/steam/apps/$appId/") ||
                        url.encodedPath.startsWith("/store_item_assets/steam/apps/$appId/")
                    )
        }
        .distinct()
        .take(3)
    return SteamStoreDetails(
        description = stripHtml(getString(data, "short_description")),
        minimumRequirements = requirementsText,
        requiredSpace = storage,
        name = getString(data, "name").take(250),
        wallpapers = background,
    )
}

private fun getString(
    parent: JsonObject,
    key: String,
): String = (parent[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

fun stripHtml(html: String): String {
    // Input is capped at 65536 characters. Script and style blocks are removed with their
    // contents. br tags, closing block tags and opening li tags become newlines, and any remaining
    // tag is dropped.
    val withoutBlocks = html
        .take(65536)
        .replace(Regex("(?is)<(script|style)\\b[^>]*>.*?</\\1>"), "")
        .replace(Regex("(?i)<br\\s*/?>|</(?:p|div|li|ul|h[1-6])\\s*>|<li\\b[^>]*>"), "\n")
        .replace(Regex("<[^>]*>"), "")
    val named = mapOf(
        "amp" to "&",
        "lt" to "<",
        "gt" to ">",
        "quot" to "\"",
        "apos" to "'",
        "nbsp" to " ",
    )
    // Entities are decoded after tags are stripped, so a decoded "&lt;" survives as text. Output
    // is capped at 12000 characters.
    return withoutBlocks
        .replace(Regex("&(#x[0-9a-fA-F]+|#[0-9]+|[a-z]+);")) { match ->
            decodeEntity(named, match)
        }
        .lineSequence()
        .map { collapseWhitespace(it) }
        .filter { it.isNotBlank() }
        .joinToString("\n")
        .take(12000)
}

private fun decodeEntity(
    named: Map<String, String>,
    match: MatchResult,
): CharSequence {
    val entity = match.groupValues[1]
    // Hex and decimal forms are parsed here. Digits too large for an Int give null.
    val codePoint = when {
        entity.startsWith("#x") -> entity.drop(2).toIntOrNull(16)
        entity.startsWith('#') -> entity.drop(1).toIntOrNull()
        else -> null
    }
    // Named entities win. A numeric one must be a non-zero code point outside the surrogate range.
    // "&#x41;" gives "A", while overflowing or invalid numbers stay literal.
    return named[entity]
        ?: codePoint
            ?.takeIf { it in 1..0x10FFFF && it !in 0xD800..0xDFFF }
            ?.let { String(Character.toChars(it)) }
        ?: match.value
}

/**
 * Newlines are not in the class, so line breaks from stripHtml survive.
 */
private fun collapseWhitespace(value: String): String =
    value.replace(Regex("[\\t \\r]+"), " ")
        .trim()
