package aura.obfuscated

/** When an installed game is checked for updates, and which offer a check produces. */
object PlaytimeRules {
    private const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

    // Due once a day; a game never checked, or checked "in the future" by a changed clock, is due.
    fun isDue(lastSuccessfulUpdate: Long?, now: Long): Boolean =
        lastSuccessfulUpdate == null || now - lastSuccessfulUpdate !in 0 until CHECK_INTERVAL_MS

    /**
     * An unfinished install, or one without a readable version record, is offered again with its
     * files to be verified; an installed game is offered the latest version only when its depots
     * differ.
     */
    fun buildEntry(
        userId: Long,
        game: Game,
        installedManifest: InstalledSteamVersion?,
        latestManifest: InstalledSteamVersion,
        installing: Boolean,
    ): GameUpdateOffer? {
        if (installing || installedManifest == null) {
            return GameUpdateOffer(userId, game, latestManifest, needsVerification = true)
        }
        if (installedManifest.sameAs(latestManifest)) return null
        return GameUpdateOffer(userId, game, latestManifest)
    }
}
