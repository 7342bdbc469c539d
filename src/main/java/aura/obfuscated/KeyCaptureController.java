/*
 * Runs one capture session at a time for controller input: either a key captured through
 * hotkeyBinder or an axis-style input through recentKeys. Whether a session is active is exposed
 * as the isCapturing flow. startCapture and startAxisCapture first call stopCapture, then store
 * the owner and its callback. onKeyEvent feeds each KeyEvent through the active path, clears the
 * session and invokes the callback once a result arrives. updateKeys keeps the known device ids in
 * step with driverSource and drops per-device state for removed devices.
 */
package aura.obfuscated;

import android.view.KeyEvent;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.SharedFlowKt;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class KeyCaptureController {
    public static final int $stable = 8;
    /**
     * Holds device ids, not key codes: the ids from the last device list, compared in updateKeys
     * to find removed devices.
     */
    @NotNull
    public Set<Integer> activeKeyCodes;
    @NotNull
    public final MutableStateFlow<Boolean> capturingState;
    /**
     * Compared by reference in stopCaptureFor; null when no session is running.
     */
    @Nullable
    public Object boundOwner;
    @NotNull
    public final ConsoleStateHolder driverSource;
    @NotNull
    public final StateFlow<Boolean> isCapturing;
    /**
     * The lambda reads driverSource's state each time it runs rather than a snapshot taken at
     * construction.
     */
    @NotNull
    public final KeyEventMapper hotkeyBinder = new KeyEventMapper(deviceId -> resolveConfiguration(this, deviceId));
    @NotNull
    public final KeyPressTracker recentKeys = new KeyPressTracker();
    @Nullable
    public Function1<? super Integer, Unit> onKeyCaptured;
    @Nullable
    public Function1<? super GameMenuInput, Unit> onAxisCaptured;
    // The Page and Category results of onKeyEvent, handed on by the activity for the console.
    @NotNull
    public final MutableSharedFlow<InputEvent> menuEvents = SharedFlowKt.MutableSharedFlow(0, 8, BufferOverflow.SUSPEND);

    public KeyCaptureController(@NotNull ConsoleStateHolder driverSource) {
        this.driverSource = driverSource;
        MutableStateFlow<Boolean> mutableStateFlow = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        this.capturingState = mutableStateFlow;
        this.isCapturing = FlowKt.asStateFlow(mutableStateFlow);
        // Seeds the device ids from the current state only; unlike updateKeys, it does not call
        // setGames.
        List<ControllerDeviceInfo> devices = driverSource.getState().getValue().getDevices();
        Collection<Integer> collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(devices, 10));
        for (ControllerDeviceInfo device : devices) {
            collection.add(device.getId());
        }
        this.activeKeyCodes = CollectionsKt.toSet(collection);
    }

    public static final ControllerConfiguration resolveConfiguration(KeyCaptureController controller, int deviceId) {
        return controller.driverSource.getState().getValue().resolveSettings(Integer.valueOf(deviceId));
    }

    @NotNull
    public final ConsoleStateHolder getDriverSource() {
        return this.driverSource;
    }

    @NotNull
    public final StateFlow<Boolean> getCapturing() {
        return this.isCapturing;
    }

    public final void updateKeys(@NotNull List<ControllerDeviceInfo> devices) {
        Collection<Integer> collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(devices, 10));
        for (ControllerDeviceInfo device : devices) {
            collection.add(device.getId());
        }
        Set<Integer> newDevices = CollectionsKt.toSet(collection);
        // Example: known ids {1, 2, 3} and a new list with ids {2, 3, 4} give removed {1}. If 1 is
        // the active device, the session stops before its per-device state is dropped.
        Set<Integer> removed = SetsKt.minus(this.activeKeyCodes, newDevices);
        if (removed.contains(this.driverSource.getState().getValue().getActiveDeviceId())) {
            stopCapture();
        }
        for (Integer removedId : removed) {
            this.hotkeyBinder.removeDevice(removedId.intValue());
        }
        for (Integer removedId : removed) {
            this.recentKeys.releaseKey(removedId.intValue());
        }
        this.activeKeyCodes = newDevices;
        this.driverSource.setGames(devices);
    }

    public final void startCapture(@NotNull Object owner, @NotNull Function1<? super Integer, Unit> onKey) {
        // Stopping first clears the previous owner's callbacks and tracker state, so a new session
        // never inherits them.
        stopCapture();
        this.hotkeyBinder.start();
        this.boundOwner = owner;
        this.onKeyCaptured = onKey;
        this.capturingState.setValue(Boolean.TRUE);
    }

    public final void startAxisCapture(@NotNull Object owner, @NotNull Function1<? super GameMenuInput, Unit> onAxis) {
        stopCapture();
        // hotkeyBinder is not started here, because axis input goes through recentKeys in
        // onKeyEvent.
        this.boundOwner = owner;
        this.onAxisCaptured = onAxis;
        this.capturingState.setValue(Boolean.TRUE);
    }

    public final void stopCaptureFor(@NotNull Object owner) {
        // Only the owner that started the session can end it this way; a call with any other owner
        // is ignored.
        if (owner == this.boundOwner) {
            stopCapture();
        }
    }

    public final void stopCapture() {
        this.hotkeyBinder.reset();
        this.recentKeys.clear();
        this.boundOwner = null;
        this.onKeyCaptured = null;
        this.onAxisCaptured = null;
        this.capturingState.setValue(Boolean.FALSE);
    }

    @NotNull
    public final InputEvent onKeyEvent(@NotNull final KeyEvent event) {
        GameMenuInput axis;
        Function1 activeAxisCapture = this.onAxisCaptured;
        // Axis capture takes priority: any event that converts to a valid input is consumed, even
        // if recentKeys has not yet accepted a press from it.
        if (activeAxisCapture != null && (axis = ControllerDetector.toControllerEvent(event)) != null && axis.toKeyInput().isValid()) {
            GameMenuInput accepted = this.recentKeys.trackPress(axis, event.getAction(), event.getRepeatCount(), event.isCanceled());
            if (accepted != null) {
                // Stopping before invoking lets the callback start a new capture without that
                // capture being cleared afterwards.
                stopCapture();
                activeAxisCapture.invoke(accepted);
            }
            return InputEvent.Consume.INSTANCE;
        }
        final InputEvent result = this.hotkeyBinder.processKeyEvent(event.getDeviceId(), event.getKeyCode(), event.getAction(), event.getRepeatCount(), event.isCanceled(), GamepadKeyEvents.isGamepadEvent(event));
        if (!(result instanceof InputEvent.Captured)) {
            return result;
        }
        Function1 onKey = this.onKeyCaptured;
        // Ends the session field by field rather than through stopCapture, so hotkeyBinder and
        // recentKeys are not reset here. The callback is read first because these fields are
        // cleared before it runs.
        this.boundOwner = null;
        this.onKeyCaptured = null;
        this.capturingState.setValue(Boolean.FALSE);
        this.driverSource.selectGame(event.getDeviceId());
        if (onKey != null) {
            onKey.invoke(((InputEvent.Captured) result).component1());
        }
        return InputEvent.Consume.INSTANCE;
    }
}
