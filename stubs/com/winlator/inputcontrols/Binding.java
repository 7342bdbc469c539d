// Stand-in for the engine's input binding enum: what a pad button or stick direction sends to the
// X server (a key, a mouse button, a mouse move or scroll).
package com.winlator.inputcontrols;

import com.winlator.xserver.Pointer;
import com.winlator.xserver.XKeycode;

/**
 * Each KEY_ constant carries the same-named X keycode and no pointer button; the five mouse-button
 * constants carry a Pointer.Button with KEY_NONE; NONE and the four MOUSE_MOVE_ constants carry
 * only KEY_NONE. The kind is read from the constant's name: isKeyboard is true for the KEY_ prefix
 * and isMouseMove for MOUSE_MOVE_, so NONE is neither, and isGamepad is always false since no
 * gamepad constants exist.
 */
public enum Binding {
    NONE(XKeycode.KEY_NONE),
    MOUSE_LEFT_BUTTON(Pointer.Button.BUTTON_LEFT),
    MOUSE_MIDDLE_BUTTON(Pointer.Button.BUTTON_MIDDLE),
    MOUSE_RIGHT_BUTTON(Pointer.Button.BUTTON_RIGHT),
    MOUSE_SCROLL_UP(Pointer.Button.BUTTON_SCROLL_UP),
    MOUSE_SCROLL_DOWN(Pointer.Button.BUTTON_SCROLL_DOWN),
    MOUSE_MOVE_UP(XKeycode.KEY_NONE),
    MOUSE_MOVE_DOWN(XKeycode.KEY_NONE),
    MOUSE_MOVE_LEFT(XKeycode.KEY_NONE),
    MOUSE_MOVE_RIGHT(XKeycode.KEY_NONE),
    KEY_ESC(XKeycode.KEY_ESC), KEY_1(XKeycode.KEY_1), KEY_2(XKeycode.KEY_2), KEY_3(XKeycode.KEY_3),
    KEY_4(XKeycode.KEY_4), KEY_5(XKeycode.KEY_5), KEY_6(XKeycode.KEY_6), KEY_7(XKeycode.KEY_7),
    KEY_8(XKeycode.KEY_8), KEY_9(XKeycode.KEY_9), KEY_0(XKeycode.KEY_0), KEY_MINUS(XKeycode.KEY_MINUS),
    KEY_EQUAL(XKeycode.KEY_EQUAL), KEY_BKSP(XKeycode.KEY_BKSP), KEY_TAB(XKeycode.KEY_TAB), KEY_Q(XKeycode.KEY_Q),
    KEY_W(XKeycode.KEY_W), KEY_E(XKeycode.KEY_E), KEY_R(XKeycode.KEY_R), KEY_T(XKeycode.KEY_T),
    KEY_Y(XKeycode.KEY_Y), KEY_U(XKeycode.KEY_U), KEY_I(XKeycode.KEY_I), KEY_O(XKeycode.KEY_O),
    KEY_P(XKeycode.KEY_P), KEY_BRACKET_LEFT(XKeycode.KEY_BRACKET_LEFT), KEY_BRACKET_RIGHT(XKeycode.KEY_BRACKET_RIGHT), KEY_ENTER(XKeycode.KEY_ENTER),
    KEY_CTRL_L(XKeycode.KEY_CTRL_L), KEY_A(XKeycode.KEY_A), KEY_S(XKeycode.KEY_S), KEY_D(XKeycode.KEY_D),
    KEY_F(XKeycode.KEY_F), KEY_G(XKeycode.KEY_G), KEY_H(XKeycode.KEY_H), KEY_J(XKeycode.KEY_J),
    KEY_K(XKeycode.KEY_K), KEY_L(XKeycode.KEY_L), KEY_SEMICOLON(XKeycode.KEY_SEMICOLON), KEY_APOSTROPHE(XKeycode.KEY_APOSTROPHE),
    KEY_GRAVE(XKeycode.KEY_GRAVE), KEY_SHIFT_L(XKeycode.KEY_SHIFT_L), KEY_BACKSLASH(XKeycode.KEY_BACKSLASH), KEY_Z(XKeycode.KEY_Z),
    KEY_X(XKeycode.KEY_X), KEY_C(XKeycode.KEY_C), KEY_V(XKeycode.KEY_V), KEY_B(XKeycode.KEY_B),
    KEY_N(XKeycode.KEY_N), KEY_M(XKeycode.KEY_M), KEY_COMMA(XKeycode.KEY_COMMA), KEY_PERIOD(XKeycode.KEY_PERIOD),
    KEY_SLASH(XKeycode.KEY_SLASH), KEY_SHIFT_R(XKeycode.KEY_SHIFT_R), KEY_KP_MULTIPLY(XKeycode.KEY_KP_MULTIPLY), KEY_ALT_L(XKeycode.KEY_ALT_L),
    KEY_SPACE(XKeycode.KEY_SPACE), KEY_CAPS_LOCK(XKeycode.KEY_CAPS_LOCK), KEY_F1(XKeycode.KEY_F1), KEY_F2(XKeycode.KEY_F2),
    KEY_F3(XKeycode.KEY_F3), KEY_F4(XKeycode.KEY_F4), KEY_F5(XKeycode.KEY_F5), KEY_F6(XKeycode.KEY_F6),
    KEY_F7(XKeycode.KEY_F7), KEY_F8(XKeycode.KEY_F8), KEY_F9(XKeycode.KEY_F9), KEY_F10(XKeycode.KEY_F10),
    KEY_NUM_LOCK(XKeycode.KEY_NUM_LOCK), KEY_SCROLL_LOCK(XKeycode.KEY_SCROLL_LOCK), KEY_KP_7(XKeycode.KEY_KP_7), KEY_KP_8(XKeycode.KEY_KP_8),
    KEY_KP_9(XKeycode.KEY_KP_9), KEY_KP_SUBTRACT(XKeycode.KEY_KP_SUBTRACT), KEY_KP_4(XKeycode.KEY_KP_4), KEY_KP_5(XKeycode.KEY_KP_5),
    KEY_KP_6(XKeycode.KEY_KP_6), KEY_KP_ADD(XKeycode.KEY_KP_ADD), KEY_KP_1(XKeycode.KEY_KP_1), KEY_KP_2(XKeycode.KEY_KP_2),
    KEY_KP_3(XKeycode.KEY_KP_3), KEY_KP_0(XKeycode.KEY_KP_0), KEY_KP_DEL(XKeycode.KEY_KP_DEL), KEY_F11(XKeycode.KEY_F11),
    KEY_F12(XKeycode.KEY_F12), KEY_CTRL_R(XKeycode.KEY_CTRL_R), KEY_ALT_R(XKeycode.KEY_ALT_R), KEY_HOME(XKeycode.KEY_HOME),
    KEY_UP(XKeycode.KEY_UP), KEY_PG_UP(XKeycode.KEY_PG_UP), KEY_LEFT(XKeycode.KEY_LEFT), KEY_RIGHT(XKeycode.KEY_RIGHT),
    KEY_END(XKeycode.KEY_END), KEY_DOWN(XKeycode.KEY_DOWN), KEY_PG_DOWN(XKeycode.KEY_PG_DOWN), KEY_INSERT(XKeycode.KEY_INSERT),
    KEY_DEL(XKeycode.KEY_DEL), KEY_VOL_DOWN(XKeycode.KEY_VOL_DOWN), KEY_VOL_UP(XKeycode.KEY_VOL_UP);

    public final XKeycode keycode;
    private final Pointer.Button pointerButton;

    Binding(XKeycode keycode) {
        this.keycode = keycode;
        this.pointerButton = null;
    }

    Binding(Pointer.Button pointerButton) {
        this.keycode = XKeycode.KEY_NONE;
        this.pointerButton = pointerButton;
    }

    /** The mouse button this binding presses, or null for keys and mouse moves. */
    public Pointer.Button getPointerButton() {
        return pointerButton;
    }

    public boolean isMouseMove() {
        return name().startsWith("MOUSE_MOVE_");
    }

    public boolean isKeyboard() {
        return name().startsWith("KEY_");
    }

    /** This stand-in has no gamepad bindings. */
    public boolean isGamepad() {
        return false;
    }
}
