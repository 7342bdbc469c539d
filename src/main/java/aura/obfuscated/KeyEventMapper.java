/*
 * Translates key events from each input device into InputEvent outcomes, using a per-device
 * ControllerConfiguration from keymapProvider. Normally a key's action is looked up once on its
 * first press and kept in keyBindings until the release, so press and release resolve to the same
 * action. After start(), the mapper instead waits for one complete press and release of a system
 * key, tracked in heldKeys, then resets itself and reports that key as Captured. removeDevice
 * drops one device's entries from both collections.
 */
package aura.obfuscated;

import android.view.KeyEvent;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class KeyEventMapper {
    @NotNull
    public final Function1<Integer, ControllerConfiguration> keymapProvider;
    /**
     * Maps each pressed key to the action chosen at press time; a null value records a press that
     * matched no action.
     */
    @NotNull
    public final Map<ButtonKey, ControllerAction> keyBindings;
    /**
     * Keys seen going down while in capture mode; only these can complete a capture.
     */
    @NotNull
    public final Set<ButtonKey> heldKeys;
    public boolean active;

    @SuppressWarnings("unchecked")
    public KeyEventMapper(@NotNull Function1<? super Integer, ControllerConfiguration> keymapProvider) {
        this.keymapProvider = (Function1<Integer, ControllerConfiguration>) keymapProvider;
        keyBindings = new LinkedHashMap<>();
        heldKeys = new LinkedHashSet<>();
    }

    public final boolean isActive() {
        return active;
    }

    public final void start() {
        reset();
        active = true;
    }

    public final void reset() {
        keyBindings.clear();
        heldKeys.clear();
        active = false;
    }

    public final void removeDevice(int device) {
        CollectionsKt.removeAll(keyBindings.keySet(), key -> key.getDevice() == device);
        CollectionsKt.removeAll(heldKeys, key -> key.getDevice() == device);
    }

    @NotNull
    public final InputEvent processKeyEvent(int device, int keyCode, int action, int repeatCount,
            boolean canceled, boolean enabled) {
        // Disabled input and keys outside the system key set pass through untouched.
        if (!enabled || !KeyMapConfig.INSTANCE.getSystemKeys().contains(keyCode)) {
            return InputEvent.Pass.INSTANCE;
        }
        ButtonKey key = new ButtonKey(device, keyCode);

        if (active) {
            if (canceled) {
                heldKeys.remove(key);
            } else if (action == KeyEvent.ACTION_DOWN && repeatCount == 0) {
                heldKeys.add(key);
            } else if (action == KeyEvent.ACTION_UP && heldKeys.remove(key)) {
                reset();
                return new InputEvent.Captured(keyCode);
            }
            return InputEvent.Consume.INSTANCE;
        }

        ControllerAction mapped;
        if (action == KeyEvent.ACTION_DOWN) {
            if (canceled) {
                keyBindings.remove(key);
                return InputEvent.Consume.INSTANCE;
            }
            // For a key already down, repeats of a directional action re-emit its key code as
            // auto-repeat, and other repeats are swallowed.
            if (keyBindings.containsKey(key)) {
                ControllerAction existingAction = keyBindings.get(key);
                if (repeatCount > 0 && existingAction != null && existingAction.isDirectional()) {
                    Integer code = existingAction.getKeyCode();
                    Objects.requireNonNull(code);
                    return new InputEvent.Key(code);
                }
                return InputEvent.Consume.INSTANCE;
            }
            // A repeat with no stored press, such as one from a hold that began before a reset, is
            // swallowed rather than bound mid-hold.
            if (repeatCount != 0) {
                return InputEvent.Consume.INSTANCE;
            }
            // effectiveCustom maps each action to a key code, and the loop below searches it in
            // reverse; if two actions share a code, the first in the map's iteration order wins.
            Map<ControllerAction, Integer> map = keymapProvider.invoke(device).effectiveCustom();
            int effectiveCode = keyCode;
            // Keys without an explicit binding fall back to their gamepad equivalents
            if (!map.values().contains(keyCode)) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        effectiveCode = KeyEvent.KEYCODE_BUTTON_B;
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        effectiveCode = KeyEvent.KEYCODE_BUTTON_A;
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        effectiveCode = KeyEvent.KEYCODE_BUTTON_START;
                        break;
                    default:
                        break;
                }
            }
            mapped = null;
            for (Map.Entry<ControllerAction, Integer> entry : map.entrySet()) {
                if (entry.getValue().intValue() == effectiveCode) {
                    mapped = entry.getKey();
                    break;
                }
            }
            // Stored even when null, so later repeats and the release of an unbound key are
            // recognised and consumed.
            keyBindings.put(key, mapped);
        } else if (action == KeyEvent.ACTION_UP) {
            if (!keyBindings.containsKey(key)) {
                return InputEvent.Consume.INSTANCE;
            }
            mapped = keyBindings.remove(key);
        } else {
            return InputEvent.Consume.INSTANCE;
        }

        if (mapped == null) {
            return InputEvent.Consume.INSTANCE;
        }
        // Only a release can reach this check, because a canceled press has already returned; a
        // canceled release is dropped after its binding is removed.
        if (canceled) {
            return InputEvent.Consume.INSTANCE;
        }
        // Actions with a key code emit it on both press and release. Actions without one act on
        // press only: NEXT_CATEGORY gives Category, PREVIOUS_PAGE gives Page(-1), and any other
        // gives Page(1).
        if (mapped.getKeyCode() != null) {
            return new InputEvent.Key(mapped.getKeyCode());
        }
        if (action == KeyEvent.ACTION_DOWN) {
            switch (mapped) {
                case NEXT_CATEGORY:
                    return InputEvent.Category.INSTANCE;
                case PREVIOUS_PAGE:
                    return new InputEvent.Page(-1);
                default:
                    return new InputEvent.Page(1);
            }
        }
        return InputEvent.Consume.INSTANCE;
    }

    /**
     * Identifies a physical key by device and key code; equality and hash use both fields, so the
     * same code on two devices stays separate.
     */
    public static final class ButtonKey {
        public final int device;
        public final int code;

        public ButtonKey(int device, int code) {
            this.device = device;
            this.code = code;
        }

        public final int getDevice() {
            return device;
        }

        public final int getCode() {
            return code;
        }

        public final int component1() {
            return device;
        }

        public final int component2() {
            return code;
        }

        @NotNull
        public final ButtonKey copy(int device, int code) {
            return new ButtonKey(device, code);
        }

        @Override
        @NotNull
        public String toString() {
            return "Button(device=" + device + ", code=" + code + ")";
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(device) * 31 + Integer.hashCode(code);
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ButtonKey)) {
                return false;
            }
            ButtonKey other = (ButtonKey) o;
            if (device != other.device) {
                return false;
            }
            if (code != other.code) {
                return false;
            }
            return true;
        }
    }
}
