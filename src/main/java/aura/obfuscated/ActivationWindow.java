/*
 * Keeps an optional deadline set 2500 units after start(now); isWithin is true only while one is
 * set, ignoreWindow is false and now is still before it. For example, after start(1000), 3499 is
 * within and 3500 is not.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class ActivationWindow {
    public static final int STABILITY_BITS = 8;
    @Nullable
    public Long deadline;

    @Nullable
    public final Long getDeadline() {
        return this.deadline;
    }

    public final void start(long now) {
        this.deadline = Long.valueOf(now + 2500);
    }

    public final void clear() {
        this.deadline = null;
    }

    public final boolean isWithin(long now, boolean ignoreWindow) {
        Long l = this.deadline;
        if (ignoreWindow || l == null || now >= l.longValue()) {
            return false;
        }
        return true;
    }
}
