// Stand-in for the engine's X server display activity, which hosts a running game. Here it shows
// an empty black surface (a SurfaceView nothing draws into), opens the container named by the
// "container_id" extra and holds an input-only XServer, which gets the keys typed on the device
// (text the soft keyboard sends at once as its characters' keys); no wine process is started.
package com.winlator;

import android.graphics.Color;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceView;

import androidx.activity.ComponentActivity;

import com.winlator.container.Container;
import com.winlator.container.ContainerManager;
import com.winlator.xserver.XKeycode;
import com.winlator.xserver.XServer;

public class XServerDisplayActivity extends ComponentActivity {
    protected Container container;
    protected XServer xServer;
    // The surface the game's picture is drawn into.
    protected SurfaceView xServerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xServerView = new SurfaceView(this);
        xServerView.setBackgroundColor(Color.BLACK);
        setContentView(xServerView);
        container = new ContainerManager(this).getContainerById(getIntent().getIntExtra("container_id", 0));
        xServer = new XServer();
    }

    /** The container of the running game, or null when the extra names none. */
    public Container getContainer() {
        return container;
    }

    public XServer getXServer() {
        return xServer;
    }

    /**
     * A typed key (a keyboard's or the soft keyboard's) is pressed and released on the X server. Text
     * the soft keyboard sends as characters, with no key code, is typed as those characters' keys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (xServer != null && event.getAction() == KeyEvent.ACTION_MULTIPLE
                && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN && event.getCharacters() != null) {
            KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(event.getCharacters().toCharArray());
            if (keys == null) return super.dispatchKeyEvent(event);
            for (KeyEvent key : keys) inject(key);
            return true;
        }
        // A pad's buttons are the game's controller, not keys.
        if (xServer == null || event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || event.isFromSource(InputDevice.SOURCE_JOYSTICK) || !inject(event)) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /** Presses or releases the event's key on the X server; false where it has no X key. */
    private boolean inject(KeyEvent event) {
        XKeycode keycode = xKeycodeOf(event.getKeyCode());
        if (keycode == null) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) xServer.injectKeyPress(keycode);
        else if (event.getAction() == KeyEvent.ACTION_UP) xServer.injectKeyRelease(keycode);
        return true;
    }

    /** The X key of an Android key code, or null where the X server has none. */
    private static XKeycode xKeycodeOf(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) return XKeycode.valueOf("KEY_" + (char) ('A' + keyCode - KeyEvent.KEYCODE_A));
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return XKeycode.valueOf("KEY_" + (keyCode - KeyEvent.KEYCODE_0));
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) return XKeycode.valueOf("KEY_F" + (keyCode - KeyEvent.KEYCODE_F1 + 1));
        return switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE -> XKeycode.KEY_ESC;
            case KeyEvent.KEYCODE_MINUS -> XKeycode.KEY_MINUS;
            case KeyEvent.KEYCODE_EQUALS -> XKeycode.KEY_EQUAL;
            case KeyEvent.KEYCODE_DEL -> XKeycode.KEY_BKSP;
            case KeyEvent.KEYCODE_TAB -> XKeycode.KEY_TAB;
            case KeyEvent.KEYCODE_LEFT_BRACKET -> XKeycode.KEY_BRACKET_LEFT;
            case KeyEvent.KEYCODE_RIGHT_BRACKET -> XKeycode.KEY_BRACKET_RIGHT;
            case KeyEvent.KEYCODE_ENTER -> XKeycode.KEY_ENTER;
            case KeyEvent.KEYCODE_CTRL_LEFT -> XKeycode.KEY_CTRL_L;
            case KeyEvent.KEYCODE_CTRL_RIGHT -> XKeycode.KEY_CTRL_R;
            case KeyEvent.KEYCODE_SEMICOLON -> XKeycode.KEY_SEMICOLON;
            case KeyEvent.KEYCODE_APOSTROPHE -> XKeycode.KEY_APOSTROPHE;
            case KeyEvent.KEYCODE_GRAVE -> XKeycode.KEY_GRAVE;
            case KeyEvent.KEYCODE_SHIFT_LEFT -> XKeycode.KEY_SHIFT_L;
            case KeyEvent.KEYCODE_SHIFT_RIGHT -> XKeycode.KEY_SHIFT_R;
            case KeyEvent.KEYCODE_BACKSLASH -> XKeycode.KEY_BACKSLASH;
            case KeyEvent.KEYCODE_COMMA -> XKeycode.KEY_COMMA;
            case KeyEvent.KEYCODE_PERIOD -> XKeycode.KEY_PERIOD;
            case KeyEvent.KEYCODE_SLASH -> XKeycode.KEY_SLASH;
            case KeyEvent.KEYCODE_ALT_LEFT -> XKeycode.KEY_ALT_L;
            case KeyEvent.KEYCODE_ALT_RIGHT -> XKeycode.KEY_ALT_R;
            case KeyEvent.KEYCODE_SPACE -> XKeycode.KEY_SPACE;
            case KeyEvent.KEYCODE_CAPS_LOCK -> XKeycode.KEY_CAPS_LOCK;
            case KeyEvent.KEYCODE_MOVE_HOME -> XKeycode.KEY_HOME;
            case KeyEvent.KEYCODE_MOVE_END -> XKeycode.KEY_END;
            case KeyEvent.KEYCODE_PAGE_UP -> XKeycode.KEY_PG_UP;
            case KeyEvent.KEYCODE_PAGE_DOWN -> XKeycode.KEY_PG_DOWN;
            case KeyEvent.KEYCODE_DPAD_UP -> XKeycode.KEY_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN -> XKeycode.KEY_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT -> XKeycode.KEY_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> XKeycode.KEY_RIGHT;
            case KeyEvent.KEYCODE_INSERT -> XKeycode.KEY_INSERT;
            case KeyEvent.KEYCODE_FORWARD_DEL -> XKeycode.KEY_DEL;
            default -> null;
        };
    }
}
