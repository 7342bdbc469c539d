/*
 * Turns app-info key-value trees into licensed app and depot IDs, then into per-depot download
 * plans. resolve yields the LicenseResult that resolveManifests checks against. resolveManifests
 * walks an app's depots and keeps the Windows/English ones the license covers. It follows
 * depotfromapp links through fetched app info until a public manifest is found, caching fetched
 * app info for the length of one call. Failures raise LicenseException carrying a stage and a
 * reason.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.types.KeyValue

object DepotResolver {
    fun resolve(
        requestedIds: Set<Int>,
        appInfoById: Map<Int, KeyValue>,
    ): LicenseResult {
        // Every requested ID must have app info, or resolve fails before collecting, which also
        // keeps getValue in collectIds from throwing.
        if (!appInfoById.keys.containsAll(requestedIds)) {
            throw LicenseException(FailureStage.LICENSE_PACKAGES, FailureReason.INCOMPLETE_PACKAGES)
        }

        return LicenseResult(
            appIds = collectIds(requestedIds, appInfoById, "appids"),
            depotIds = collectIds(requestedIds, appInfoById, "depotids"),
        )
    }

    suspend fun resolveManifests(
        appId: Int,
        appInfo: KeyValue,
        license: LicenseResult,
        fetchAppInfo: suspend (Int) -> KeyValue,
    ): List<SteamDepotPlan> {
        if (appId !in license.appIds) {
            throw LicenseException(FailureStage.APP_LICENSE, FailureReason.NO_APP_LICENSE, appId)
        }

        val appInfoCache = mutableMapOf(appId to appInfo)
        val plans = mutableListOf<SteamDepotPlan>()
        var blockedByLicense = false

        for (depotNode in appInfo["depots"].children) {
            val depotId = depotNode.name?.toIntOrNull()?.takeIf { it > 0 } ?: continue
            val compatibility = depotNode["config"]
            val osList = compatibility["oslist"].value.orEmpty()
            // An empty oslist counts as any OS; for example "macos, linux" is skipped while
            // "linux,Windows" is kept.
            if (osList.isNotBlank() && osList.split(',').none { it.trim().equals("windows", ignoreCase = true) }) continue
            val language = compatibility["language"].value.orEmpty()
            if (language.isNotBlank() && !language.equals("english", ignoreCase = true)) continue

            if (!license.containsId(depotId)) {
                // Remembered so that an empty result reports a missing depot license rather than a
                // missing manifest.
                blockedByLicense = true
                continue
            }

            var node = depotNode
            var sourceApp = appId
            val seenApps = mutableSetOf(appId)
            // Follow depots shared from other apps until one carries a public manifest.
            while (true) {
                val currentApp = sourceApp
                // A positive depotfromapp redirects the lookup; otherwise sourceApp stays the
                // current app and the loop ends below.
                sourceApp = node["depotfromapp"].value?.toIntOrNull()?.takeIf { it > 0 } ?: sourceApp
                val manifest = node["manifests"]["public"]
                val manifestText = manifest["gid"].value ?: manifest.value
                // Parses as unsigned first, so IDs above Long.MAX_VALUE wrap to negative longs,
                // e.g. "18446744073709551615" becomes -1; zero counts as no manifest.
                val manifestId = (manifestText?.toULongOrNull()?.toLong() ?: manifestText?.toLongOrNull())?.takeIf { it != 0L }
                if (manifestId == null && sourceApp != currentApp) {
                    // Each source app is visited once, with at most 8 apps in the chain including
                    // the starting one; a repeat or a longer chain is reported as a cycle.
                    if (seenApps.add(sourceApp) && seenApps.size <= 8) {
                        node = appInfoCache.getOrPut(sourceApp) {
                            runRequest(FailureStage.SHARED_MANIFEST, appId, depotId, sourceApp) { fetchAppInfo(sourceApp) }
                        }["depots"][depotId.toString()]
                        continue
                    }
                    throw LicenseException(FailureStage.SHARED_MANIFEST, FailureReason.SHARED_DEPOT_CYCLE, appId, depotId, sourceApp)
                }
                // A depot with neither a manifest nor a redirect is dropped without error.
                if (manifestId != null) plans += SteamDepotPlan(depotId, appId, sourceApp, manifestId)
                break
            }
        }
        if (plans.isEmpty()) {
            throw LicenseException(
                FailureStage.DEPOT_SELECTION,
                if (blockedByLicense) FailureReason.NO_DEPOT_LICENSE else FailureReason.NO_WINDOWS_MANIFEST,
                appId,
            )
        }
        // Keeps the first plan for each idValue.
        return plans.distinctBy { it.idValue }
    }

    /**
     * Flattens the named child list of every requested app; non-numeric or non-positive values are
     * ignored, and duplicates merge in the set.
     */
    private fun collectIds(
        requestedIds: Set<Int>,
        appInfoById: Map<Int, KeyValue>,
        childName: String,
    ): Set<Int> = requestedIds.flatMap { requestedId ->
        appInfoById.getValue(requestedId)[childName].children.mapNotNull { it.value?.toIntOrNull()?.takeIf { id -> id > 0 } }
    }.toSet()
}
