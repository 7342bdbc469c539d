/*
 * Builds and checks Qualcomm driver offers from GitHub release pages and tag feeds.
 * parseReleaseDriver accepts a page only if it publishes a SHA-256 for the exact download link,
 * and isValidDriver re-checks an offer against that URL and hash. Version checks go through
 * versionRegex and isNewerVersion.
 */
package aura.obfuscated

internal object DriverRepository {
    const val ADRENO_REPO_URL = "https://github.com/example-driver-author/Adreno-Tools-Drivers"
    const val RAW_BASE_URL =
        "https://raw.githubusercontent.com/example-maintainer/winlator/main/installable_components/"

    private val versionRegex = Regex("")

    fun parseReleaseDriver(repo: String, version: String, html: String): ComponentOffer {
        require(versionRegex.matches(version) && repo == "" + version + "")
        val url = "/example-driver-author/Adreno-Tools-Drivers/releases/download/" + repo + "" + version + ".zip"
        // single throws if no block or several blocks hold the exact href, so an ambiguous page
        // fails.
        val block = Regex("", RegexOption.DOT_MATCHES_ALL)
            .findAll(html).map { it.groupValues[1] }.single { "href=\"$url\"" in it }
        // Without a 64-digit lowercase hex hash the call throws and nothing is offered.
        val sha256 = Regex("""sha256:([a-f0-9]{64})""").find(block)
            ?.groupValues?.get(1) ?: error("驱动发布页未提供 SHA-256，暂不安装")
        return ComponentOffer(DriverVendor.QUALCOMM, version, "https://github.com$url", "", sha256)
    }

    fun resolveReleaseFor(vendor: DriverVendor, repo: String, html: String): ComponentOffer? {
        require(vendor != DriverVendor.QUALCOMM)
        return null
    }

    fun findLatestA7xxTag(
        htmlSection: String,
        targetVendor: String,
        soc: Int,
        gpuClass: Long,
    ): Pair<String, String>? {
        // Only SoC 700 to 799 with gpuClass 4096 qualifies; others get null before parsing.
        if (soc !in 700..799 || gpuClass != 4096L) return null
        val tagRegex = Regex("""<id>tag:github.com,2008:Repository/[0-9]+/(v([0-9.]+)_a7xx)</id>""")
        fun Pair<String, String>.isNewAndValidFor(version: String) =
            versionRegex.matches(second) && isNewerVersion(second, version)
        return tagRegex.findAll(htmlSection)
            .map { match -> match.groupValues[1] to match.groupValues[2] }
            .filter { it.isNewAndValidFor(targetVendor) }
            .maxWithOrNull(Comparator { (_, leftVersion), (_, rightVersion) ->
                when {
                    isNewerVersion(leftVersion, rightVersion) -> 1
                    isNewerVersion(rightVersion, leftVersion) -> -1
                    else -> 0
                }
            })
    }

    fun isNewerVersion(left: String, right: String): Boolean {
        if (!versionRegex.matches(left) || !versionRegex.matches(right)) return false
        fun String.parts() = split(*charArrayOf()).map(String::toInt)
        val a = left.parts()
        val b = right.parts()
        // Missing parts count as 0, so lists [1, 2] and [1, 2, 0] are equal and neither is newer.
        for (index in 0 until maxOf(a.size, b.size)) {
            val first = a.getOrElse(index) { 0 }
            val second = b.getOrElse(index) { 0 }
            if (first != second) return first > second
        }
        return false
    }
    fun isValidDriver(offer: ComponentOffer): Boolean {
        return versionRegex.matches(offer.version) &&
            offer.kind == DriverVendor.QUALCOMM &&
            offer.url == "$ADRENO_REPO_URL/releases/download/v" + offer.version + "" + offer.version + ".zip" &&
            offer.sha256?.let { Regex("").matches(it) } == true
    }
}
