/*
 * Hands out slot indices, choosing by back-off, idleness and a speed estimate. A caller takes an
 * index from select, reports outcomes with recordResult or markFailed, and calls release once for
 * each select, since select raises the slot's in-use count. recordResult keeps a smoothed
 * bytes-per-millisecond speed and stamps its time into lastFailure. markFailed clears both and
 * pushes readyAt forward. getTimeout derives a timeout from the fastest recent sample. The methods
 * that change slots are synchronized on the pool.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Tracks a fixed set of slots: how many users each has, its measured speed and its failure back-off. */
@StabilityInferred(parameters = 0)
public final class SlotPool {
    @NotNull
    public final List<Slot> slots;
    @NotNull
    public final Function0<Long> clock;
    /**
     * Clock value when select last picked an unused slot by sample age. It starts at construction
     * time, so no such pick happens in the first 30 s.
     */
    public long lastSelectTime;

    /**
     * Creates count slots with no users, speed or sample time, readyAt 0 and no failures. A count
     * of 0 makes select always return null.
     */
    public SlotPool(int count, @NotNull Function0<Long> clock) {
        this.clock = clock;
        ArrayList list = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            list.add(new Slot());
        }
        slots = list;
        lastSelectTime = clock.invoke().longValue();
    }

    @NotNull
    public static List<Slot> getSlots(@NotNull SlotPool pool) {
        return pool.slots;
    }

    /**
     * Returns the slot to use next and counts one more user on it.
     *
     * @param excluded slot indices that must not be chosen
     * @param totalWeight remaining amount of work; weights the speed-based ranking when no idle slot exists
     * @return the chosen slot index, or null when every slot is excluded
     */
    @Nullable
    public synchronized Integer select(@NotNull Set<Integer> excluded, int totalWeight) {
        long now = this.clock.invoke().longValue();
        List<Integer> free = new ArrayList<>();
        for (int index : CollectionsKt.getIndices(slots)) {
            if (!excluded.contains(index)) {
                free.add(index);
            }
        }

        // No usable slot remains, so nothing is counted and the caller gets null.
        if (free.isEmpty()) return null;

        List<Integer> ready = new ArrayList<>();
        for (int index : free) {
            if (slots.get(index).getReadyAt() <= now) {
                ready.add(index);
            }
        }

        // Slots past their back-off are preferred. Only if none are ready does the choice fall to
        // backing-off slots.
        List<Integer> candidates = free;
        if (!ready.isEmpty()) candidates = ready;

        // With totalWeight 0 or less and some slot ready, the first ready slot in index order is
        // taken.
        int chosenIndex;
        if (ready.isEmpty()) {
            // Every free slot is backing off: take the one that becomes ready first.
            Iterator<Integer> iterator = candidates.iterator();
            if (!iterator.hasNext()) {
                throw new NoSuchElementException();
            }
            int earliest = iterator.next();
            long earliestReadyAt = slots.get(earliest).getReadyAt();
            while (iterator.hasNext()) {
                int index = iterator.next();
                long readyAt = slots.get(index).getReadyAt();
                if (earliestReadyAt > readyAt) {
                    earliest = index;
                    earliestReadyAt = readyAt;
                }
            }
            chosenIndex = earliest;
        } else if (totalWeight > 0) {
            // Prefer a slot that has never been used, failed or measured.
            Integer idle = null;
            for (int index : candidates) {
                Slot item = slots.get(index);
                // Idle means no users, no failures and no sample stamp. A slot that has failed
                // stays non-idle until recordResult clears its failure count.
                if (item.getInUse() == 0 && item.getLastFailure() == null && item.getFailures() == 0) {
                    idle = index;
                    break;
                }
            }

            // At most every 30 s, spread onto an unused slot whose last sample is oldest.
            Integer cooled = null;
            if (idle == null && now - lastSelectTime >= 30_000L) {
                List<Integer> unused = new ArrayList<>();
                for (int index : candidates) {
                    Slot item = slots.get(index);
                    if (item.getInUse() == 0) {
                        Long sampledAt = item.getLastFailure();
                        // Skip slots sampled under 30 s ago. Never-sampled slots count as oldest
                        // through Long.MIN_VALUE below.
                        if (sampledAt != null && now - sampledAt < 30_000L) {
                            continue;
                        }
                        unused.add(index);
                    }
                }

                Iterator<Integer> iterator = unused.iterator();
                if (iterator.hasNext()) {
                    int oldest = iterator.next();
                    Long firstAt = slots.get(oldest).getLastFailure();
                    long oldestAt = firstAt != null ? firstAt : Long.MIN_VALUE;
                    while (iterator.hasNext()) {
                        int index = iterator.next();
                        Long at = slots.get(index).getLastFailure();
                        long value = at != null ? at : Long.MIN_VALUE;
                        if (oldestAt > value) {
                            oldest = index;
                            oldestAt = value;
                        }
                    }
                    cooled = oldest;
                }
            }

            // This clock restarts only when such a slot was found, so the next call may try again
            // at once if none was.
            if (cooled != null) {
                lastSelectTime = now;
            }

            Integer spread = idle;
            if (spread == null) {
                spread = cooled;
            }

            if (spread != null) {
                chosenIndex = spread;
            } else {
                // Estimated finish time: unknown speeds rank last, busier slots rank later.
                Comparator<Integer> comparator = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer t, Integer t1) {
                        Slot a = slots.get(t);
                        Double speedA = a.getSpeed();
                        // Score is time for the remaining weight plus a fixed 50, times the users
                        // it would share. For example, totalWeight 1000, speed 10 and inUse 1 give
                        // (100 + 50) * 2 = 300, while speed 20 with no users gives 100 and wins.
                        Double scoreA = speedA == null
                                ? Double.MAX_VALUE
                                : (totalWeight / speedA + 50.0) * (a.getInUse() + 1);
                        Slot b = slots.get(t1);
                        Double speedB = b.getSpeed();
                        Double scoreB = speedB == null
                                ? Double.MAX_VALUE
                                : (totalWeight / speedB + 50.0) * (b.getInUse() + 1);
                        return ComparisonsKt.compareValues(scoreA, scoreB);
                    }
                };

                // Equal scores, such as two unknown speeds at Double.MAX_VALUE, fall back to the
                // slot with fewer users.
                chosenIndex = ((Number) CollectionsKt.minWithOrThrow(candidates, new FallbackComparator<Integer>(comparator, this))).intValue();
            }
        }
        else chosenIndex = CollectionsKt.first(candidates);

        Slot chosen = slots.get(chosenIndex);
        // Counting the user here, under the lock, keeps a concurrent select from treating the slot
        // as unused.
        chosen.setInUse(chosen.getInUse() + 1);
        return chosenIndex;
    }

    /**
     * Zero or negative bytes leave speed untouched. The in-use count is never changed here.
     */
    public synchronized void recordResult(int index, int bytes, long elapsedMs) {
        Slot state = slots.get(index);
        if (bytes > 0) {
            // Elapsed time is raised to at least 1, so 4000 bytes in 0 ms measure 4000.0, and in 2
            // ms they measure 2000.0.
            double measured = (double)bytes / RangesKt.coerceAtLeast(elapsedMs, 1L);

            Double speed;
            Double previous = state.getSpeed();
            if (previous != null) {
                Long sampledAt = state.getLastFailure();
                if (sampledAt != null) {
                    long failedAt = sampledAt.longValue();
                    // A sample older than 30 s is replaced outright, not blended.
                    if (clock.invoke() - failedAt >= 30_000L) {
                        speed = measured;
                    } else {
                        // Blends 70% old with 30% new, so previous 1000 and measured 2000 give
                        // 1300.
                        speed = previous * 0.7 + measured * 0.3;
                    }
                } else {
                    speed = previous * 0.7 + measured * 0.3;
                }
            } else speed = measured;

            state.setSpeed(speed);
            state.setLastFailure(clock.invoke());
        }

        // Failures reset only once readyAt has passed, so a success during back-off keeps the
        // escalation.
        if (state.getReadyAt() <= clock.invoke()) state.setFailures(0);
    }

    /**
     * The failure count grows to at most 3, so the wait is 30, 60, then 90 s from now.
     */
    public synchronized void markFailed(int index) {
        Slot state = slots.get(index);
        state.setFailures(RangesKt.coerceAtMost(state.getFailures() + 1, 3));
        state.setReadyAt(clock.invoke() + (long)state.getFailures() * 30_000L);
        // Clearing speed and stamp makes the slot rank as unknown speed and leave getTimeout's
        // sample set.
        state.setSpeed((Double)null);
        state.setLastFailure((Long)null);
    }

    public synchronized void release(int index) {
        boolean held = slots.get(index).getInUse() > 0;

        // Releasing a slot with no users throws IllegalStateException.
        if (!held) throw new IllegalStateException("Check failed.");

        Slot chosen = slots.get(index);
        chosen.setInUse(chosen.getInUse() - 1);
    }

    /**
     * Returns 90 s for no bytes or when no ready slot has a sample from the last 30 s. Otherwise
     * it returns 10 s plus six times the transfer time at the fastest such speed, kept within 20
     * to 90 s.
     */
    public synchronized long getTimeout(int bytes) {
        if (bytes <= 0) return 90_000L;

        long now = clock.invoke();
        List<Slot> recent = new ArrayList<>();
        for (Slot it : slots) {
            Long sampledAt = it.getLastFailure();
            if (it.getReadyAt() <= now && sampledAt != null && now - sampledAt.longValue() < 30_000L) {
                recent.add(it);
            }
        }

        List<Double> speeds = new ArrayList<>();
        for (Slot it : recent) {
            Double speed = it.getSpeed();
            if (speed != null) {
                speeds.add(speed);
            }
        }

        Double fastest = CollectionsKt.maxOrNull(speeds);
        // For example, 1,000,000 bytes at 200 bytes per ms take 5000 ms, giving 10000 + 30000 =
        // 40000. At 2000 bytes per ms the result of 13000 is raised to 20000.
        return fastest != null
                ? RangesKt.coerceIn((long)(10_000.0 + bytes / fastest.doubleValue() * 6.0), 20_000L, 90_000L)
                : 90_000L;
    }

    /**
     * Mutable per-slot record changed by SlotPool under its lock. readyAt is when the back-off
     * ends, and lastFailure holds the time of the last speed sample.
     */
    public static final class Slot {
        public int getInUse() {
            return inUse;
        }

        public void setInUse(int value) {
            inUse = value;
        }

        @Nullable
        public Double getSpeed() {
            return speed;
        }

        public void setSpeed(@Nullable Double value) {
            speed = value;
        }

        @Nullable
        public Long getLastFailure() {
            return lastFailure;
        }

        public void setLastFailure(@Nullable Long value) {
            lastFailure = value;
        }

        public long getReadyAt() {
            return readyAt;
        }

        public void setReadyAt(long value) {
            readyAt = value;
        }

        public int getFailures() {
            return failures;
        }

        public void setFailures(int value) {
            failures = value;
        }

        public int inUse;
        @Nullable
        public Double speed;
        @Nullable
        public Long lastFailure;
        public long readyAt;
        public int failures;
    }
}
