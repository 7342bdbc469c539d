/*
 * Completes a controller press only on its matching release. trackPress stores the first valid,
 * non-repeated down in pendingPress and returns the input once a release from the same device
 * carries the same key and scan codes; every other call returns null. A cancelled event, or
 * releaseKey for that device, discards the pending press.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Remembers a key press so that only the matching release from the same device completes it.
@StabilityInferred(parameters = 0)
public final class KeyPressTracker {
    public static final int STABILITY_BITS = 8;
    @Nullable
    public GameMenuInput pendingPress;

    /**
     * Mask bit 4 substitutes 0 for repeatCount and bit 8 substitutes false for cancelled before
     * delegating to trackPress.
     */
    public static GameMenuInput trackPress$default(KeyPressTracker keyPressTracker, GameMenuInput gameMenuInput, int keyAction, int repeatCount, boolean cancelled, int mask, Object marker) {
        if ((mask & 4) != 0) {
            repeatCount = 0;
        }
        if ((mask & 8) != 0) {
            cancelled = false;
        }
        return keyPressTracker.trackPress(gameMenuInput, keyAction, repeatCount, cancelled);
    }

    public final void clear() {
        this.pendingPress = null;
    }

    public final void releaseKey(int deviceId) {
        ControllerDeviceInfo device;
        GameMenuInput gameMenuInput = this.pendingPress;
        // A pending press whose device is null or different is kept.
        if (gameMenuInput != null && (device = gameMenuInput.getDevice()) != null && device.getId() == deviceId) {
            clear();
        }
    }

    @Nullable
    public final GameMenuInput trackPress(@NotNull GameMenuInput action, int keyAction, int repeatCount, boolean cancelled) {
        // Inputs with no valid key mapping are ignored without touching the pending press.
        if (!action.toKeyInput().isValid()) {
            return null;
        }
        if (cancelled) {
            releaseKey(action.getDevice().getId());
            return null;
        }
        // While a press is pending, further downs are not recorded, even from other devices.
        if (keyAction == 0 && repeatCount == 0 && this.pendingPress == null) {
            this.pendingPress = action;
        }
        GameMenuInput pending;
        ControllerDeviceInfo device;
        if (keyAction == 1 && (pending = this.pendingPress) != null && (device = pending.getDevice()) != null && device.getId() == action.getDevice().getId()) {
            if (pending.getKeyCode() == action.getKeyCode() && pending.getScanCode() == action.getScanCode()) {
                clear();
                return action;
            }
            // Same device but a different key or scan code: the pending press stays and nothing
            // completes.
            return null;
        }
        return null;
    }
}
