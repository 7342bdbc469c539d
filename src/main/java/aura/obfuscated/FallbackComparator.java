/*
 * Wraps a comparator of slot indices so that ties go to the slot with fewer current users, read
 * from the pool's live slot list.
 */
package aura.obfuscated;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders slot indices by the given comparator, then by how many users each slot has. */
public final class FallbackComparator<T> implements Comparator {
    public final Comparator comparator;
    public final SlotPool pool;

    public FallbackComparator(Comparator comparator, SlotPool pool) {
        this.comparator = comparator;
        this.pool = pool;
    }

    @Override
    public final int compare(Object a, Object b) {
        // Elements must be Number indices valid in the pool's slot list. In-use counts are read
        // only when the wrapped comparator returns 0.
        int ordered = this.comparator.compare(a, b);
        if(ordered != 0) {
            return ordered;
        } else {
            Integer inUseA = SlotPool.getSlots(this.pool).get(((Number) a).intValue()).getInUse();
            Integer inUseB = SlotPool.getSlots(this.pool).get(((Number) b).intValue()).getInUse();
            return ComparisonsKt.compareValues(inUseA, inUseB);
        }
    }
}
