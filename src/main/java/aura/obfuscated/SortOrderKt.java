/*
 * Orders games by a list of ids and puts games whose id is not in that list after all the listed
 * ones.
 */
package aura.obfuscated;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

public final class SortOrderKt {
    @NotNull
    public static final List<Game> sortByOrder(@NotNull List<Game> items, @NotNull List<Integer> order) {
        Iterable<IndexedValue<Integer>> indexed = CollectionsKt.withIndex(order);
        // The capacity is sized from the length of the order list with a floor of 16, so the map
        // does not rehash while it fills.
        Map<Integer, Integer> positions = new LinkedHashMap<>(
            RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(indexed, 10)), 16)
        );
        for (IndexedValue<Integer> entry : indexed) {
            Pair<Integer, Integer> pair = TuplesKt.to(entry.getValue(), entry.getIndex());
            // A repeated id keeps its last index: for the order [7, 3, 7], id 7 gets position 2
            // and so sorts after id 3.
            positions.put(pair.getFirst(), pair.getSecond());
        }
        // Unlisted ids compare as Integer.MAX_VALUE. sortedWith is stable, so unlisted games keep
        // their input order at the end, and so do games that share a position.
        List<Game> sorted = CollectionsKt.sortedWith(
            items,
            (a, b) -> ComparisonsKt.compareValues(
                positions.containsKey(a.getId()) ? positions.get(a.getId()) : Integer.MAX_VALUE,
                positions.containsKey(b.getId()) ? positions.get(b.getId()) : Integer.MAX_VALUE
            )
        );
        return sorted;
    }
}
