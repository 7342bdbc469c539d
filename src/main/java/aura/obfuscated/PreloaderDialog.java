/*
 * Manages a full-screen view added to a GameActivity's content area during startup. It shows a
 * message for the current stage and reports when the view appears and when it goes away. hidden
 * carries over to a view created later. Once dismissed is set, show does nothing, so the overlay
 * can never return.
 */
package aura.obfuscated;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.compose.runtime.internal.StabilityInferred;

import com.winlator.R;
import com.winlator.core.GameStartupStage;

import dev.aura.console.runtime.GameActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 游戏启动加载层：直接贴在 activity 内容区的覆盖层，显示启动阶段文字，可被隐藏。
 *
 * show 贴上覆盖层并通知 onVisibilityChanged(true)；setActive 切换显隐；
 * close / dispose 摘掉覆盖层并通知 onVisibilityChanged(false)。重复 show / close 幂等。
 */
@StabilityInferred(parameters = 0)
public final class PreloaderDialog implements GameStartupSession {
    @NotNull
    public final GameActivity activity;
    @NotNull
    public final Function1<Boolean, Unit> onVisibilityChanged;
    /**
     * Null before the first show and after dispose. While it is set, later show calls reuse it.
     */
    @Nullable
    public View overlayView;
    /**
     * Set once by dispose and never cleared, so show becomes a no-op and the false callback fires
     * at most once.
     */
    public boolean dismissed;

    // 记录隐藏状态，以便覆盖层尚未贴上时，贴上后按它设定显隐。
    public boolean hidden;

    public PreloaderDialog(@NotNull GameActivity activity, @NotNull Function1<? super Boolean, Unit> onVisibilityChanged) {
        this.activity = activity;
        this.onVisibilityChanged = (Function1<Boolean, Unit>) onVisibilityChanged;
    }

    public void show(@NotNull GameStartupStage stage) {
        if (dismissed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        View dialog = overlayView;
        if (dialog == null) {
            // Runs only on the first show. Later calls just update the text, so
            // onVisibilityChanged(true) fires once.
            dialog = activity.getLayoutInflater().inflate(R.layout.preloader_dialog, null);
            // Clickable, so touches land on the overlay and not on the views beneath it. Not
            // focusable, so it takes no key focus.
            dialog.setClickable(true);
            dialog.setFocusable(false);
            dialog.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            overlayView = dialog;
            // -1 is MATCH_PARENT for both width and height, so the overlay covers the whole
            // content area.
            activity.addContentView(dialog, new ViewGroup.LayoutParams(-1, -1));
            onVisibilityChanged.invoke(Boolean.TRUE);
        }
        TextView textView = (TextView) dialog.findViewById(R.id.TextView);
        // UPDATING_FILES gets its own message. Every other stage shows the general startup text.
        textView.setText(stage == GameStartupStage.UPDATING_FILES
                ? R.string.updating_system_files
                : R.string.starting_up);
    }

    // hidden 为 true 时隐藏覆盖层，false 时重新显示；覆盖层尚未贴上时只记状态。
    @Override
    public void setActive(boolean hidden) {
        this.hidden = hidden;
        View view = overlayView;
        if (view != null) {
            view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Same as dispose. Only the first call has any effect.
     */
    public void close() {
        dispose();
    }

    @Override
    public void dispose() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        View view = overlayView;
        if (view != null) {
            ViewParent parent = view.getParent();
            // The view is removed only when its parent is a ViewGroup. The reference is dropped
            // either way.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
        overlayView = null;
        // dismissed 保证只走到这里一次：通知加载层已关闭
        onVisibilityChanged.invoke(Boolean.FALSE);
    }
}
