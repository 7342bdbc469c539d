/*
 * Translates key events into DialogAction callbacks on onAction, with pendingKeyCode as the only
 * state carried between calls. onKeyEvent returns true whenever it consumes an event and false
 * only for key codes it has no mapping for; clearPending forgets a remembered press.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class DialogKeyHandler {
    public static final int STABILITY_BITS = 8;
    @NotNull
    public final Function1<DialogAction, Unit> onAction;
    @Nullable
    public Integer pendingKeyCode;

    public DialogKeyHandler(@NotNull Function1<? super DialogAction, Unit> onAction) {
        this.onAction = (Function1<DialogAction, Unit>) onAction;
    }

    /**
     * Mask bit 4 substitutes 0 for repeatCount and bit 8 substitutes false for cancelled before
     * delegating to onKeyEvent.
     */
    public static boolean onKeyEvent$default(DialogKeyHandler dialogKeyHandler, int keyCode, int keyAction, int repeatCount, boolean cancelled, int mask, Object marker) {
        if ((mask & 4) != 0) {
            repeatCount = 0;
        }
        if ((mask & 8) != 0) {
            cancelled = false;
        }
        return dialogKeyHandler.onKeyEvent(keyCode, keyAction, repeatCount, cancelled);
    }

    public final void clearPending() {
        this.pendingKeyCode = null;
    }

    public final boolean onKeyEvent(int keyCode, int keyAction, int repeatCount, boolean cancelled) {
        DialogAction action = null;
        switch (keyCode) {
            case 4:
                action = DialogAction.Dismiss;
                break;
            case 21:
            case 19:
                action = DialogAction.Previous;
                break;
            case 22:
            case 20:
                action = DialogAction.Next;
                break;
            case 23:
            case 96:
            case 160:
                action = DialogAction.Confirm;
                break;
            case 66:
                action = DialogAction.Confirm;
                break;
            case 97:
            case 111:
                action = DialogAction.Dismiss;
                break;
            // These four codes are consumed without producing an action or touching
            // pendingKeyCode.
            case 82:
            case 102:
            case 103:
            case 108:
                return true;
        }
        // Unmapped codes leave the state alone and return false, so the event can reach other
        // handlers.
        if (action == null) {
            return false;
        }
        // A cancelled event drops any pending press, so the later release of that key cannot
        // confirm or dismiss.
        if (cancelled) {
            clearPending();
            return true;
        }
        // Directional actions fire on key down; the others fire on the release of the key pressed first.
        if (action == DialogAction.Previous || action == DialogAction.Next) {
            // Any event other than a down on a directional key is consumed without firing again.
            if (keyAction != 0) {
                return true;
            }
            clearPending();
            this.onAction.invoke(action);
            return true;
        }
        // Only the first down, with repeatCount 0, records the press; auto-repeat downs land in
        // the else branch and are consumed unchanged.
        if (keyAction == 0 && repeatCount == 0) {
            this.pendingKeyCode = Integer.valueOf(keyCode);
        } else {
            if (keyAction == 1) {
                Integer pending = this.pendingKeyCode;
                // Example: a down on 66 stores 66. A release of 23 keeps it and fires nothing,
                // while a release of 66 clears it and fires Confirm.
                if (pending != null && pending.intValue() == keyCode) {
                    clearPending();
                    this.onAction.invoke(action);
                }
            }
            return true;
        }
        return true;
    }
}
