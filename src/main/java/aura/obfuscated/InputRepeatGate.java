/*
 * Rate-limits navigation input from keys, taps, presses and holds. Accepted repeats must come at
 * least 80 ms after the last accepted input, or 500 ms apart on the slow path. Held keys are
 * tracked per key code and device pair; holds are ignored while any key is held or within 200 ms
 * of the last key event. Every boolean method returns false while disabled.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class InputRepeatGate {
    public static final int STABILITY_PARAMS = 8;
    @NotNull
    public final Set<Pair<Integer, Integer>> pressedKeys;
    public boolean enabled;
    @Nullable
    public Long pendingPress;
    @Nullable
    public Long lastEventTime;
    /**
     * Time of the last accepted input of any kind; for example, after an accept at 1000,
     * acceptRepeat refuses 1079 and accepts 1080.
     */
    @Nullable
    public Long lastAcceptTime;
    @Nullable
    public Long lastSlowRepeat;

    public InputRepeatGate() {

        this.pressedKeys = new LinkedHashSet();
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.reset();
        // Only turning off forgets the accept times; calling this with true while already enabled
        // keeps spacing measured from earlier accepted input.
        if (!enabled) {
            this.lastAcceptTime = (Long) null;
            this.lastSlowRepeat = (Long) null;
        }

    }

    public final void reset() {
        this.pendingPress = (Long) null;
        this.lastEventTime = (Long) null;
        this.pressedKeys.clear();
    }

    public final void clearState() {
        this.reset();
    }

    public final void cancel() {
        this.reset();
    }

    public final void onPress(long timestampMs) {
        if (this.enabled) {
            this.pendingPress = timestampMs;
        }

    }

    public final boolean onKeyEvent(int keyCode, int deviceId, boolean isDown, int repeatCount, boolean isCanceled, boolean isSystem, long timestampMs) {
        if (!this.enabled) {
            return false;
        } else {
            this.pendingPress = (Long) null;
            this.lastEventTime = timestampMs;
            Pair key = TuplesKt.to(keyCode, deviceId);
            if (!isCanceled && isDown) {
                // Repeats only count for keys whose initial press was accepted
                if (repeatCount > 0) {
                    // A repeat passes only when its first press is still tracked, isSystem is set
                    // and 80 ms have passed since the last accept.
                    return this.pressedKeys.contains(key) && isSystem && this.acceptRepeat(timestampMs);
                } else if (!this.pressedKeys.add(key)) {
                    return false;
                } else {
                    this.lastAcceptTime = timestampMs;
                    return true;
                }
            } else {
                // Up or canceled events release the pair so the next down counts as a fresh press.
                this.pressedKeys.remove(key);
                return false;
            }
        }
    }

    public final boolean onTap(long timestampMs) {
        if (!this.enabled) {
            return false;
        } else {
            this.pendingPress = (Long) null;
            this.lastEventTime = timestampMs;
            this.lastAcceptTime = timestampMs;
            return true;
        }
    }

    public final boolean onRelease(long timestampMs) {
        Long pressedAt = this.pendingPress;
        if (pressedAt != null) {
            long pressedAtMs = pressedAt.longValue();
            this.pendingPress = (Long) null;
            long elapsedMs = timestampMs - pressedAtMs;
            // Example: press at 1000 and release at 1150 gives 150, inside the 200 ms window; a
            // timestamp earlier than the press gives a negative value and is rejected.
            if (0L <= elapsedMs && elapsedMs <= 200L && this.acceptRepeat(timestampMs)) {
                return true;
            }
        }

        return false;
    }

    public final boolean onHold(long timestampMs) {
        this.pendingPress = (Long) null;
        if (!this.pressedKeys.isEmpty()) {
            return false;
        } else {
            Long lastEventAt = this.lastEventTime;
            if (lastEventAt != null) {
                long elapsedMs = timestampMs - lastEventAt.longValue();
                // Ignored right after a key event
                if (0L <= elapsedMs && elapsedMs <= 200L) {
                    return false;
                }
            }

            return this.acceptRepeat(timestampMs);
        }
    }

    public final boolean acceptSlowRepeat(long timestampMs) {
        Long lastSlowRepeatAt;
        // Slow repeats keep their own 500 ms clock but also move lastAcceptTime, which delays the
        // next fast repeat.
        if (this.enabled && ((lastSlowRepeatAt = this.lastSlowRepeat) == null || timestampMs - lastSlowRepeatAt.longValue() >= 500L)) {
            this.pendingPress = (Long) null;
            this.lastSlowRepeat = timestampMs;
            this.lastAcceptTime = timestampMs;
            return true;
        } else {
            return false;
        }
    }

    public final boolean acceptRepeat(long timestampMs) {
        Long lastAcceptAt;
        if (this.enabled && ((lastAcceptAt = this.lastAcceptTime) == null || timestampMs - lastAcceptAt.longValue() >= 80L)) {
            this.lastAcceptTime = timestampMs;
            return true;
        } else {
            return false;
        }
    }

}
