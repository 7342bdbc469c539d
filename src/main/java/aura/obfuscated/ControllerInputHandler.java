/*
 * Turns Android gamepad key and motion events into one merged virtual pad state held by
 * InputStateMapper. A main-thread loop advances that state about every 16 ms, and the mapper
 * reports binding and pointer changes to an InputBindingListener. onKeyEvent, onMotionEvent and
 * applyControllerMotion store per-device state and then call schedulePoll. schedulePoll keeps the
 * loop running only while the mapper reports input. applyProfile sets the mode and bindings, and a
 * mode change first calls stopPolling to reset the mapper. In HYBRID mode only bound keys and
 * filtered axes are consumed, and everything else goes back to the caller.
 */
package aura.obfuscated;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.compose.runtime.internal.StabilityInferred;

import com.winlator.inputcontrols.Binding;
import com.winlator.inputcontrols.ControllerMotionAxes;
import com.winlator.xserver.Pointer;
import com.winlator.xserver.XKeycode;
import com.winlator.xserver.XServer;

import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * 手柄按键 / 摇杆输入编排 —— 把 Android 输入事件转成虚拟手柄输出并定时注入。
 *
 * - 所有实体手柄都聚合进 InputStateMapper，映射作用于合并后的虚拟手柄状态。
 * - 有输入时由同一个定时任务（约每 16ms）推进 mapper，mapper 再经监听器投递到 XServer。
 * - OFF 模式下不喂 mapper，定时任务不会启动。
 */
@StabilityInferred(parameters = 0)
public final class ControllerInputHandler {
    @NotNull
    public final Handler handler;
    @NotNull
    public final InputStateMapper controllerState;
    /**
     * Set by applyProfile for the current mode. In HYBRID mode its key set decides which keys are
     * consumed.
     */
    @NotNull
    public Map<BindingKey, ? extends Binding> bindings;
    /**
     * Built from the bound keys in HYBRID mode and from an empty set otherwise. Its getFiltering
     * result gates motion handling in HYBRID mode.
     */
    @NotNull
    public ControllerAxisFilter hybridFilter;
    @NotNull
    public KeyboardMouseMode mode;
    /**
     * True while pollTask is posted and has not yet run. It stops schedulePoll from posting a
     * second copy.
     */
    public boolean polling;
    /**
     * Uptime in milliseconds when the current frame started. schedulePoll sets it when the loop
     * starts, and pollTask sets it after each update.
     */
    public long lastFrameTime;
    @NotNull
    public final Runnable pollTask;

    public ControllerInputHandler(@NotNull InputBindingListener listener) {
        // Bound to the main looper, so pollTask and the mapper updates it makes run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        controllerState = new InputStateMapper(listener);
        this.bindings = MapsKt.emptyMap();
        hybridFilter = new ControllerAxisFilter(SetsKt.emptySet());
        mode = KeyboardMouseMode.OFF;
        // Clears polling before calling update, so the schedulePoll at the end can either post the
        // next frame or stop if the mapper has no input left.
        pollTask = new Runnable() {
            @Override
            public void run() {
                polling = false;
                long now = SystemClock.uptimeMillis();
                // 把实际耗时（秒）传给 mapper，让摇杆输出随耗时缩放
                controllerState.update((now - lastFrameTime) / 1000.0F);
                // Saved after update, so the next frame measures its time from this one. For
                // example, a run 18 ms later passes 0.018 seconds.
                lastFrameTime = now;
                schedulePoll();
            }
        };
    }

    /**
     * XServer 通过延迟提供者 getServer 取得；尚未建好时按键 / 按钮输出直接丢弃。
     */
    public ControllerInputHandler(@NotNull Function0<? extends XServer> getServer, @NotNull Function0<Unit> onInjectionComplete) {
        // A binding with a pointer button sends a mouse press or release and then calls
        // onInjectionComplete. Any other binding sends its keycode as a key press or release and
        // does not call it. Without a server, nothing is sent.
        this(new InputBindingListener() {
            @Override
            public void onBindingChanged(Binding binding, boolean pressed) {
                XServer server = getServer.invoke();
                if (server == null) {
                    return;
                }
                Pointer.Button mouseButton = binding.getPointerButton();
                if (mouseButton != null) {
                    if (pressed) {
                        server.injectPointerButtonPress(mouseButton);
                    } else {
                        server.injectPointerButtonRelease(mouseButton);
                    }
                    onInjectionComplete.invoke();
                    return;
                }
                XKeycode keycode = binding.keycode;
                if (pressed) {
                    server.injectKeyPress(keycode);
                    return;
                }
                server.injectKeyRelease(keycode);
            }

            @Override
            public void onSlotChanged(int deltaX, int deltaY) {
                XServer server = getServer.invoke();
                if (server != null) {
                    server.injectPointerMoveDelta(deltaX, deltaY);
                }
                // Runs after every pointer delta, whether or not a server was found.
                onInjectionComplete.invoke();
            }
        });
    }

    @NotNull
    public final KeyboardMouseMode getMode() {
        return mode;
    }

    /** 按当前输入设置与游戏键位应用模式与绑定。 */
    public final void applyProfile(@NotNull InputSettings settings, @NotNull GameKeymap gameKeymap) {
        if (mode != settings.getMode()) {
            stopPolling(); // 切换模式 → 清空所有已按状态以免卡键
        }
        mode = settings.getMode();
        // Resolved for the current mode; the game keymap supplies the bindings.
        this.bindings = settings.bindingsByKey(settings.getMode(), gameKeymap.getBindings());
        // HYBRID mode filters only the bound keys. Other modes get an empty filter.
        Set<BindingKey> keys;
        if (mode == KeyboardMouseMode.HYBRID) {
            keys = this.bindings.keySet();
        } else {
            keys = SetsKt.emptySet();
        }
        hybridFilter = new ControllerAxisFilter(keys);
        // The mapper receives the same resolved bindings plus the speed setting.
        controllerState.setBindings(this.bindings, settings.getSpeed());
        // If the reset or the new bindings left no input, this stops the loop instead of starting
        // it.
        schedulePoll();
    }

    /** 灌入一个手柄按键事件。返回 false 表示未消费，由调用方继续处理。 */
    public final boolean onKeyEvent(@NotNull KeyEvent event) {
        if (mode == KeyboardMouseMode.OFF) {
            return false;
        }
        BindingKey key = BindingKey.Companion.fromKeyCode(event.getKeyCode());
        if (key == null) {
            // A key code with no BindingKey is consumed in non-OFF modes, except HYBRID, which
            // returns it to the caller.
            return mode != KeyboardMouseMode.HYBRID;
        }
        if (mode == KeyboardMouseMode.HYBRID && !this.bindings.containsKey(key)) {
            return false;
        }
        // Any other action is consumed without changing state.
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        // 长按产生的重复 DOWN 不再当作新的按下
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0 && !event.isCanceled()) {
            return true;
        }
        // Counts as pressed only for a DOWN that is not canceled. UP, or a canceled DOWN
        // (including a canceled repeat, which the check above lets through), releases the key for
        // this device.
        controllerState.setDeviceKey(event.getDeviceId(), key,
                event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled());
        schedulePoll();
        return true;
    }

    /**
     * 灌入一个手柄运动事件。OFF 模式下全部交给 filteredDispatch；
     * HYBRID 模式下摇杆 / 扳机喂给 mapper 后，再由轴过滤决定是否继续分发。
     */
    public final boolean onMotionEvent(@NotNull MotionEvent event, @NotNull Function1<? super MotionEvent, Boolean> filteredDispatch) {
        if (mode == KeyboardMouseMode.OFF) {
            return filteredDispatch.invoke(event);
        }
        // The mapper gets the axes before HYBRID filtering. Modes other than OFF and HYBRID
        // consume every motion event.
        applyControllerMotion(event);
        if (mode != KeyboardMouseMode.HYBRID) {
            return true;
        }
        return hybridFilter.filterMotionEvent(event, filteredDispatch);
    }

    /** 仅把手柄运动事件的摇杆 / 扳机 / 十字键轴喂给 mapper；非 ACTION_MOVE 事件忽略。 */
    public final void applyControllerMotion(@NotNull MotionEvent event) {
        if (mode == KeyboardMouseMode.OFF) {
            return;
        }
        // 混合模式下只在有需要消费的轴时处理
        if (mode == KeyboardMouseMode.HYBRID && !hybridFilter.getFiltering()) {
            return;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return;
        }
        // Supplies the right-stick axis ids and the trigger values. The left stick and hat always
        // use the fixed AXIS_X/Y and AXIS_HAT_X/Y.
        ControllerMotionAxes axes = new ControllerMotionAxes(event);
        controllerState.setDeviceAxes(event.getDeviceId(),
                new PadAxes(
                        event.getAxisValue(MotionEvent.AXIS_X),
                        event.getAxisValue(MotionEvent.AXIS_Y),
                        event.getAxisValue(axes.getRightX()),
                        event.getAxisValue(axes.getRightY()),
                        axes.leftTrigger(),
                        axes.rightTrigger(),
                        event.getAxisValue(MotionEvent.AXIS_HAT_X),
                        event.getAxisValue(MotionEvent.AXIS_HAT_Y)));
        schedulePoll();
    }

    /**
     * Drops that device's part of the merged state. schedulePoll then stops the loop if no other
     * device still has input.
     */
    public final void onDeviceDisconnected(int deviceId) {
        controllerState.removeDevice(deviceId);
        schedulePoll();
    }

    /**
     * Cancels any posted frame and resets the mapper. The loop starts again only when new input
     * calls schedulePoll.
     */
    public final void stopPolling() {
        handler.removeCallbacks(pollTask);
        polling = false;
        controllerState.reset();
    }

    /**
     * Stops the loop if the mapper has no input. Otherwise it posts one frame 16 ms ahead, unless
     * one is already posted. lastFrameTime is reset at start, so the first frame's delta covers
     * only that wait, about 0.016 s, and not the idle time before it.
     */
    public final void schedulePoll() {
        if (!controllerState.getHasInput()) {
            handler.removeCallbacks(pollTask);
            polling = false;
            return;
        }
        if (polling) {
            return;
        }
        polling = true;
        lastFrameTime = SystemClock.uptimeMillis();
        handler.postDelayed(pollTask, 16L);
    }
}
