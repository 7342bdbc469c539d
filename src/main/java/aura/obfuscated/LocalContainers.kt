/*
 * Classifies Winlator containers by the role stored in their extras and picks one from a list. A
 * container whose role is local-v1 counts as local; one with neither known role, no "Aura Local "
 * name prefix and an empty baseline extra counts as unconfigured. findPreferredContainer sorts
 * unconfigured containers with chained comparators, each consulted only when the earlier one ties.
 * migrateLegacyName renames at most once, remembered through a flag extra that saveData persists.
 */
package aura.obfuscated

import com.winlator.container.Container
import kotlin.comparisons.compareValues

object LocalContainers {
    const val AURA_ROLE_KEY = "auraContainerRole"
    const val LOCAL_ROLE_VALUE = "local-v1"
    const val LOCAL_NAME = "auralocal"
    const val STEAM_OS_ROLE_VALUE = "steam-os-v1"
    const val LOCAL_NAME_FLAG_KEY = "auraLocalNameV1"

    /**
     * Comparing booleans puts false before true, so the container with id 1 sorts first.
     */
    private class PrimaryFirstComparator : Comparator<Container> {
        override fun compare(first: Container, second: Container): Int =
            compareValues(first.id != 1, second.id != 1)
    }

    private class NameTieBreakComparator(private val primary: Comparator<Container>) : Comparator<Container> {
        override fun compare(first: Container, second: Container): Int {
            val primaryResult = primary.compare(first, second)
            if (primaryResult != 0) return primaryResult
            return compareValues(first.name != "Aura", second.name != "Aura")
        }
    }

    private class IdTieBreakComparator(private val primary: Comparator<Container>) : Comparator<Container> {
        override fun compare(first: Container, second: Container): Int {
            val primaryResult = primary.compare(first, second)
            if (primaryResult != 0) return primaryResult
            return first.id.compareTo(second.id)
        }
    }

    fun migrateLegacyName(container: Container) {
        val expectedLegacyName = when {
            isLocal(container) -> "Local"
            // Only id 2 carrying the Steam OS role qualifies; other ids fall through and return
            // untouched.
            container.id == 2 && container.getExtra(AURA_ROLE_KEY) == STEAM_OS_ROLE_VALUE -> "Steam OS"
            else -> return
        }
        // The flag makes migration one-shot, so a later rename back to the legacy name is kept.
        if (container.getExtra(LOCAL_NAME_FLAG_KEY) == "1") return
        if (container.name == expectedLegacyName) container.name = LOCAL_NAME
        // The flag is set even when the name differs, so a user-chosen name is never revisited.
        container.putExtra(LOCAL_NAME_FLAG_KEY, "1")
        container.saveData()
    }

    fun isLocal(container: Container): Boolean = container.getExtra(AURA_ROLE_KEY) == LOCAL_ROLE_VALUE

    fun findLowestIdLocal(containers: List<Container>): Container? = containers
        .filter(LocalContainers::isLocal)
        .minByOrNull { it.id }

    fun isUnconfigured(container: Container): Boolean =
        container.getExtra(AURA_ROLE_KEY) !in setOf(LOCAL_ROLE_VALUE, STEAM_OS_ROLE_VALUE) &&
            !container.name.startsWith("Aura Local ") &&
            container.getExtra("auraLocalBaseline").isEmpty()

    fun matches(container: Container, requireLocal: Boolean): Boolean =
        if (requireLocal) isLocal(container) else isUnconfigured(container)

    // Prefers id 1, then a container named "Aura", then the lowest id.
    fun findPreferredContainer(containers: List<Container>): Container? {
        val filteredContainers = containers.filter(LocalContainers::isUnconfigured)
        // Ids 3 "Aura", 2 and 1 yield 1; without id 1, "Aura" beats id 2.
        return filteredContainers.sortedWith(
            IdTieBreakComparator(
                NameTieBreakComparator(PrimaryFirstComparator()),
            ),
        )
            .firstOrNull()
    }
}
