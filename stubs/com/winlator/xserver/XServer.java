// Stand-in for the engine's in-process X server. It has no display; it only keeps the input the
// app injects (held keys and buttons, pointer position), so the app's input code runs.
package com.winlator.xserver;

import java.util.EnumSet;
import java.util.Set;

public class XServer {
    public final Set<XKeycode> pressedKeys = EnumSet.noneOf(XKeycode.class);
    public final Set<Pointer.Button> pressedButtons = EnumSet.noneOf(Pointer.Button.class);
    public int pointerX;
    public int pointerY;

    public synchronized void injectKeyPress(XKeycode keycode) {
        if (keycode != null && keycode != XKeycode.KEY_NONE) pressedKeys.add(keycode);
    }

    public synchronized void injectKeyRelease(XKeycode keycode) {
        if (keycode != null) pressedKeys.remove(keycode);
    }

    public synchronized void injectPointerButtonPress(Pointer.Button button) {
        pressedButtons.add(button);
    }

    public synchronized void injectPointerButtonRelease(Pointer.Button button) {
        pressedButtons.remove(button);
    }

    public synchronized void injectPointerMoveDelta(int dx, int dy) {
        pointerX += dx;
        pointerY += dy;
    }
}
