/*
 * Decides whether a DPAD_DOWN or DPAD_UP event opens or closes a panel, reports Expand or Collapse
 * to a callback, and returns whether the event is consumed. The key that fires is stored, so its
 * repeats and its release are swallowed without firing again. Every other key code returns false.
 */
package aura.obfuscated;

import android.view.KeyEvent;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 方向键打开 / 关闭浮层面板，防止长按重复键与按下 / 抬起配对造成误触发。
 *
 * - 只有 repeatCount == 0 的 ACTION_DOWN 会触发展开 / 收起。
 * - 触发后记下该方向键 lastDpadKey；同一键的后续事件都被消费，抬起或取消时清除记录。
 * 本类只管状态，按键吞没由调用方根据返回值处理。
 */
@StabilityInferred(parameters = 0)
public final class DpadPanelToggle {
    @NotNull
    public final Function1<ExpandState, Unit> onStateChanged;
    /**
     * The key that last fired a change, or null when none is pending. A different key code is
     * handled as a fresh press.
     */
    @Nullable
    public Integer lastDpadKey;

    public DpadPanelToggle(@NotNull Function1<? super ExpandState, Unit> onStateChanged) {
        this.onStateChanged = (Function1<ExpandState, Unit>) onStateChanged;
    }

    /** 按 Kotlin 默认参数补全后调用 onDpadKey。 */
    public static boolean onDpadKey$default(DpadPanelToggle toggle, int keyCode, int action, boolean hasModifiers,
                                            int repeatCount, boolean isCanceled, boolean isLongPress, int mask, Object marker) {
        // Mask bits 8, 0x10 and 0x20 mark repeatCount, isCanceled and isLongPress as omitted, and
        // they are filled with 0, false and true. For example, mask 0x28 keeps the caller's
        // isCanceled.
        if ((mask & 8) != 0) {
            repeatCount = 0;
        }
        if ((mask & 0x10) != 0) {
            isCanceled = false;
        }
        if ((mask & 0x20) != 0) {
            isLongPress = true;
        }
        return toggle.onDpadKey(keyCode, action, hasModifiers, repeatCount, isCanceled, isLongPress);
    }

    /** 清除记录的方向键。 */
    public final void reset() {
        lastDpadKey = null;
    }

    /**
     * 处理一个方向键事件。返回 true 表示该事件已被消费；
     * false 表示不处理，应交给后续处理。
     */
    public final boolean onDpadKey(int keyCode, int action, boolean hasModifiers, int repeatCount,
                                   boolean isCanceled, boolean isLongPress) {
        boolean isDpadUp = keyCode == KeyEvent.KEYCODE_DPAD_UP;
        boolean isDpadDown = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
        if (!isDpadUp && !isDpadDown) {
            return false;
        }
        Integer lastKey = lastDpadKey;
        if (lastKey == null || lastKey.intValue() != keyCode) {
            // DOWN without modifiers expands. UP collapses only with a modifier and a long press,
            // so a plain DPAD_UP returns false.
            boolean wantExpand = isDpadDown && !hasModifiers;
            boolean wantCollapse = isDpadUp && hasModifiers && isLongPress;
            if (!wantExpand && !wantCollapse) {
                return false;
            }
            // A canceled event that qualifies is consumed and clears any recorded key.
            if (isCanceled) {
                reset();
                return true;
            }
            // Only the first DOWN fires. For example, an unrecorded key's DOWN with repeatCount 2
            // is consumed without changing state.
            if (action == KeyEvent.ACTION_DOWN && repeatCount == 0) {
                lastDpadKey = keyCode;
                onStateChanged.invoke(wantExpand ? ExpandState.Expand : ExpandState.Collapse);
            }
            return true;
        }
        // 与记录的方向键相同：取消或抬起时清除记录，事件照样消费
        if (isCanceled || action == KeyEvent.ACTION_UP) {
            reset();
        }
        // Repeats of the recorded key end up here and are swallowed without firing.
        return true;
    }
}
