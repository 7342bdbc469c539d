// Stand-in for the engine's gamepad axis reader: tells which axes of a MotionEvent's device carry
// the right stick and the triggers.
package com.winlator.inputcontrols;

import android.view.InputDevice;
import android.view.MotionEvent;

public class ControllerMotionAxes {
    private final MotionEvent event;
    private final boolean separateRight;

    public ControllerMotionAxes(MotionEvent event) {
        this.event = event;
        // Right stick on RX/RY; Z and RZ are then the triggers. Otherwise the stick is on Z/RZ.
        separateRight = range(MotionEvent.AXIS_RX) != null && range(MotionEvent.AXIS_RY) != null;
    }

    public boolean getSeparateRight() {
        return separateRight;
    }

    public int getRightX() {
        return separateRight ? MotionEvent.AXIS_RX : MotionEvent.AXIS_Z;
    }

    public int getRightY() {
        return separateRight ? MotionEvent.AXIS_RY : MotionEvent.AXIS_RZ;
    }

    public float leftTrigger() {
        return trigger(MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_Z);
    }

    public float rightTrigger() {
        return trigger(MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS, MotionEvent.AXIS_RZ);
    }

    /** The device's range for an axis, or null when the device lacks it. */
    public InputDevice.MotionRange range(int axis) {
        InputDevice device = event.getDevice();
        return device != null ? device.getMotionRange(axis, event.getSource()) : null;
    }

    private float trigger(int axis, int alternate, int stickAxis) {
        float value = Math.max(event.getAxisValue(axis), event.getAxisValue(alternate));
        if (separateRight) value = Math.max(value, event.getAxisValue(stickAxis));
        return Math.max(0f, Math.min(1f, value));
    }
}
