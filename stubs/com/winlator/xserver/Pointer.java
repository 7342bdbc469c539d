// Stand-in for the engine's X pointer; only its button numbers are used by the app.
package com.winlator.xserver;

public class Pointer {
    public enum Button {
        BUTTON_LEFT, BUTTON_MIDDLE, BUTTON_RIGHT, BUTTON_SCROLL_UP, BUTTON_SCROLL_DOWN;

        /** X button number, 1-based. */
        public int code() {
            return ordinal() + 1;
        }
    }
}
