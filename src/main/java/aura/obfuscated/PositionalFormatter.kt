/*
 * Reverses a positional template. A string built from the template is parsed back into its %N$s
 * values, which are passed with formatId to the supplied function.
 */
package aura.obfuscated

import kotlin.text.Regex
import kotlin.text.RegexOption

class PositionalFormatter(
    val template: String,
    private val formatId: Int,
) {
    private val placeholders = Regex("%([1-9][0-9]*)\\\$s").findAll(template).toList()
    private val compiledRegex = Regex(
        buildString {
            var cursor = 0
            placeholders.forEach { match ->
                append(Regex.escape(template.substring(cursor, match.range.first)))
                // Each placeholder becomes a greedy capture group, while the literal text between
                // placeholders is escaped so it matches exactly.
                append("(.*)")
                cursor = match.range.last + 1
            }
            append(Regex.escape(template.substring(cursor)))
        },
        RegexOption.DOT_MATCHES_ALL,
    )

    fun reformat(
        value: String,
        i18n: (Int, Array<Any>) -> String,
    ): String? {
        val match = compiledRegex.matchEntire(value) ?: return null
        // Values are stored by placeholder number, not by order, so template "%2$s-%1$s" with
        // value "a-b" gives args ["b", "a"].
        val args = Array<Any>(placeholders.size) { "" }
        // Group 0 is the whole match; captured placeholders start at group 1.
        placeholders.forEachIndexed { index, placeholder ->
            args[placeholder.groupValues[1].toInt() - 1] = match.groupValues[index + 1]
        }

        return i18n(formatId, args)
    }
}
