/*
 * Maps controller inputs to keyboard and mouse Binding values for each KeyboardMouseMode. It also
 * exposes the keyboard-side bindings, with a lookup by enum name. keyboardBindings and
 * BINDINGS_BY_NAME are built once, when the class loads. findBinding only reads that map, while
 * getBindingsFor assembles a new map from fixed pairs on each call.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import com.winlator.inputcontrols.Binding;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class ControlBindings {
    @NotNull
    public static final ControlBindings INSTANCE = new ControlBindings();
    public static final int $stable = 8;
    @NotNull
    public static final String NATIVE_LABEL = "NATIVE";
    // Every binding except gamepad inputs and the volume keys.
    @NotNull
    public static final List<Binding> keyboardBindings = (List) ArraysKt.filterNot(Binding.values(), (binding) -> {
        // filterNot keeps the order of Binding.values(), so keyboardBindings follows enum
        // declaration order.
        return binding.isGamepad() || CollectionsKt.listOf(new Binding[]{Binding.KEY_VOL_UP, Binding.KEY_VOL_DOWN}).contains(binding);
    });
    /**
     * Keys come from Binding.name(), so lookups need the exact enum name. Enum names are unique,
     * so associateBy never collapses two entries.
     */
    @NotNull
    public static final Map<String, Binding> BINDINGS_BY_NAME = CollectionsKt.associateBy(keyboardBindings, (binding) -> {
        return binding.name();
    });

    @NotNull
    public final List<Binding> getKeyboardBindings() {
        return keyboardBindings;
    }

    /**
     * Returns null for any name outside keyboardBindings. That includes gamepad bindings and
     * KEY_VOL_UP or KEY_VOL_DOWN, even though those are real Binding names.
     */
    @Nullable
    public static final Binding findBinding(@NotNull String name) {
        return BINDINGS_BY_NAME.get(name);
    }

    /**
     * OFF yields an empty map, and HYBRID maps only A to space. Every other mode starts from four
     * RIGHT_* entries that move the mouse, then adds 19 entries for the LEFT_* directions, buttons
     * and d-pad. MENU uses mouse and navigation keys, and any remaining mode uses a W/A/S/D
     * layout.
     */
    @NotNull
    public static final Map<BindingKey, Binding> getBindingsFor(@NotNull KeyboardMouseMode mode) {
        Map overlay;
        if (mode == KeyboardMouseMode.OFF) {
            overlay = MapsKt.emptyMap();
            return overlay;
        } else if (mode == KeyboardMouseMode.HYBRID) {
            overlay = MapsKt.mapOf(new Pair(BindingKey.A, Binding.KEY_SPACE));
            return overlay;
        } else {
            // These RIGHT_* directions are distinct keys from the d-pad RIGHT, so they never clash
            // with base.
            Map map = MapsKt.mapOf(new Pair[]{new Pair(BindingKey.RIGHT_UP, Binding.MOUSE_MOVE_UP),
                    new Pair(BindingKey.RIGHT_DOWN, Binding.MOUSE_MOVE_DOWN),
                    new Pair(BindingKey.RIGHT_LEFT, Binding.MOUSE_MOVE_LEFT),
                    new Pair(BindingKey.RIGHT_RIGHT, Binding.MOUSE_MOVE_RIGHT)});

            Map base;
            if (mode == KeyboardMouseMode.MENU) {
                // MENU repeats several actions across buttons: A and R2 both left-click, X and L2
                // both right-click, START and L3 send Enter, and B and R3 send Escape.
                base = MapsKt.mapOf(new Pair[]{new Pair(BindingKey.LEFT_UP, Binding.MOUSE_MOVE_UP),
                        new Pair(BindingKey.LEFT_DOWN, Binding.MOUSE_MOVE_DOWN),
                        new Pair(BindingKey.LEFT_LEFT, Binding.MOUSE_MOVE_LEFT),
                        new Pair(BindingKey.LEFT_RIGHT, Binding.MOUSE_MOVE_RIGHT),
                        new Pair(BindingKey.A, Binding.MOUSE_LEFT_BUTTON),
                        new Pair(BindingKey.B, Binding.KEY_ESC),
                        new Pair(BindingKey.X, Binding.MOUSE_RIGHT_BUTTON),
                        new Pair(BindingKey.Y, Binding.KEY_SPACE),
                        new Pair(BindingKey.START, Binding.KEY_ENTER),
                        new Pair(BindingKey.L3, Binding.KEY_ENTER),
                        new Pair(BindingKey.R3, Binding.KEY_ESC),
                        new Pair(BindingKey.L1, Binding.MOUSE_SCROLL_UP),
                        new Pair(BindingKey.R1, Binding.MOUSE_SCROLL_DOWN),
                        new Pair(BindingKey.L2, Binding.MOUSE_RIGHT_BUTTON),
                        new Pair(BindingKey.R2, Binding.MOUSE_LEFT_BUTTON),
                        new Pair(BindingKey.UP, Binding.KEY_UP),
                        new Pair(BindingKey.DOWN, Binding.KEY_DOWN),
                        new Pair(BindingKey.LEFT, Binding.KEY_LEFT),
                        new Pair(BindingKey.RIGHT, Binding.KEY_RIGHT)});
            } else {
                // LEFT_* directions send W, S, A and D. The d-pad sends number keys in the order
                // UP 1, RIGHT 2, DOWN 3, LEFT 4.
                base = MapsKt.mapOf(new Pair[]{new Pair(BindingKey.LEFT_UP, Binding.KEY_W),
                        new Pair(BindingKey.LEFT_DOWN, Binding.KEY_S),
                        new Pair(BindingKey.LEFT_LEFT, Binding.KEY_A),
                        new Pair(BindingKey.LEFT_RIGHT, Binding.KEY_D),
                        new Pair(BindingKey.A, Binding.KEY_SPACE),
                        new Pair(BindingKey.B, Binding.KEY_CTRL_L),
                        new Pair(BindingKey.X, Binding.KEY_R),
                        new Pair(BindingKey.Y, Binding.KEY_E),
                        new Pair(BindingKey.START, Binding.KEY_ESC),
                        new Pair(BindingKey.L3, Binding.KEY_SHIFT_L),
                        new Pair(BindingKey.R3, Binding.KEY_Z),
                        new Pair(BindingKey.L1, Binding.KEY_G),
                        new Pair(BindingKey.R1, Binding.KEY_F),
                        new Pair(BindingKey.L2, Binding.MOUSE_RIGHT_BUTTON),
                        new Pair(BindingKey.R2, Binding.MOUSE_LEFT_BUTTON),
                        new Pair(BindingKey.UP, Binding.KEY_1),
                        new Pair(BindingKey.RIGHT, Binding.KEY_2),
                        new Pair(BindingKey.DOWN, Binding.KEY_3),
                        new Pair(BindingKey.LEFT, Binding.KEY_4)});
            }

            // On a key clash, plus lets base win. The two maps share no keys, so the result always
            // has 4 + 19 = 23 entries.
            overlay = MapsKt.plus(map, base);
            return overlay;
        }
    }
}
