/*
 * Compares Game values by name, lowercased with Locale.ROOT so the result does not depend on the
 * default locale.
 */
package aura.obfuscated

import java.util.Locale

/** 按名称不区分大小写排序。 */
private class LowercaseNameComparator<T> : Comparator<Game> {
    /**
     * For example, "Zeta" and "alpha" compare as "zeta" and "alpha", so "alpha" comes first.
     */
    override fun compare(a: Game, b: Game): Int =
        compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
