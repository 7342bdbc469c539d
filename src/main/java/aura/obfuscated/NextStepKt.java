package aura.obfuscated;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class NextStepKt {
    /** Moves one step through a fixed cycle, starting from the current value or from 0 when it is not in the cycle. */
    public static final int stepCycle(int current, int step, boolean extended) {
        List<Integer> order;
        if(extended) {
            order = CollectionsKt.listOf(new Integer[] {4, 0, 5, 3, 6});
        } else {
            order = CollectionsKt.listOf(new Integer[] {4, 0, 5, 3});
        }

        Integer found = order.indexOf(current);
        Integer position = found.intValue() >= 0 ? found : null;
        // A value outside the cycle is treated as if it were 0.
        int start = position != null ? position.intValue() : order.indexOf(0);
        // Any step above 1 or below -1 moves only one position; a step of 0 returns the start
        // value.
        int direction = RangesKt.coerceIn(step, -1, 1);
        // Adding size keeps the index non-negative. Example (extended): from 4 with step -1, (0 -
        // 1 + 5) % 5 = 4, which gives 6.
        return ((Number)order.get((start + direction + order.size()) % order.size())).intValue();
    }

    public static int stepCycle$default(int current, int step, boolean extended, int mask, Object marker) {
        // Bit 4 stands for the third argument. When that bit is set, extended defaults to true.
        if ((mask & 4) != 0) extended = true;
        return stepCycle(current, step, extended);
    }
}
