/*
 * Strips trailing version tags from game names and tidies spacing and capitalisation.
 */
package aura.obfuscated

/** 只移除结尾版本，保留 Pickle 2 / 星球大战 4 等正式编号。 */
internal object NameCleaner {
    /**
     * Needs either a v/ver/version prefix with two or more dot- or underscore-joined numbers, or a
     * version/ver/build/版本 keyword before numbers, so a bare 2 never matches.
     */
    const val VERSION_PATTERN =
        """(?:v(?:er(?:sion)?)?\.?\s*\d+(?:[._]\d+)+(?:[-.]?(?:alpha|beta|rc)\d*)?|(?:version|ver\.?|build|版本(?:号)?)\s*[:：]?\s*\d+(?:[._]\d+)*)"""

    private val STRIP_REGEX = Regex("")
    private val SUFFIX_REGEX = """(?:[\s_-]*[\[(（【]\s*$VERSION_PATTERN\s*[\])）】]|[\s_–—-]+$VERSION_PATTERN)\s*$""".toRegex(RegexOption.IGNORE_CASE)
    private val NORMALIZE_REGEX = Regex("")

    fun cleanName(value: String): String {
        var name = value.replace(STRIP_REGEX, "").trim()
        // Peels one suffix per pass, e.g. Foo v1.2 (build 7) → Foo v1.2 → Foo; a pass that would
        // leave a blank name is dropped.
        while (true) {
            val next = name.replace(SUFFIX_REGEX, "").trim()
            if (next.isBlank() || next == name) break
            name = next
        }
        name = name.replace('_', ' ').replace(NORMALIZE_REGEX, " ").trim()
        // Uppercases only the first letter; names without letters return unchanged.
        val index = name.indexOfFirst { it.isLetter() }
        return if (index < 0) name else name.replaceRange(index, index + 1, name[index].uppercaseChar().toString())
    }
}

internal typealias NameNormalizer = NameCleaner

// Names such as game.exe or launcher.exe say nothing about which game it is.
internal fun isGenericExecutableName(path: String): Boolean =
    path.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.').lowercase() in
        setOf("game", "launcher", "start", "setup", "play", "main", "app", "client", "run", "win64", "win32")
