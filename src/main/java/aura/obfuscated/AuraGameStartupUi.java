/*
 * Shows a full-screen Compose loading overlay on top of a game activity, then removes it either at
 * once or after a fade. show builds a ComposeView that draws GamePosterKt.GameLoadingScreen with
 * the session id and artwork, adds it as an extra content view and reports visibility true through
 * the listener. close marks the session closed. When a view exists, animators are on and the
 * activity is resumed, close fades the view out before calling dispose; otherwise it disposes
 * right away. dispose removes the view, drops the artwork and reports visibility false. The closed
 * and disposed flags let show add at most one view per instance and make dispose report only once.
 */
package aura.obfuscated;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.PathInterpolator;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.StabilityInferred;
import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.platform.ViewCompositionStrategy;
import androidx.lifecycle.Lifecycle;

import com.winlator.core.GameStartupStage;

import dev.aura.console.runtime.GameActivity;
import dev.aura.console.runtime.GameLaunchArtwork;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class AuraGameStartupUi implements GameStartupSession {
    public static final int $stable = 8;

    @NotNull
    public final GameActivity activity;
    public final int sessionId;

    @Nullable
    public GameLaunchArtwork runtimeInfo;

    @NotNull
    public final Function1<Boolean, Unit> visibilityListener;

    @Nullable
    public ComposeView composeView;
    public boolean closed;
    public boolean disposed;

    public AuraGameStartupUi(
            @NotNull dev.aura.console.runtime.GameActivity activity,
            int sessionId,
            @Nullable GameLaunchArtwork runtimeInfo,
            @NotNull Function1<? super Boolean, Unit> visibilityListener
    ) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.runtimeInfo = runtimeInfo;
        // Unchecked cast narrows the wildcard listener type; the class only ever invokes it with
        // true or false.
        this.visibilityListener = (Function1<Boolean, Unit>) visibilityListener;
    }

    @Override
    public void setActive(boolean active) {
    }

    public void show(@NotNull GameStartupStage stage) {
        // Returns without notifying the listener when the session is closed, the activity is going
        // away or an overlay already exists, so repeated calls never stack views.
        if (closed || activity.isFinishing() || activity.isDestroyed() || composeView != null) {
            return;
        }
        // The listener hears true before the view is attached.
        visibilityListener.invoke(true);
        ComposeView view = new ComposeView(activity, null, 0);
        // The composition is also released if the view leaves the window by some route other than
        // dispose.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow.INSTANCE);
        view.setContent((Function2) ComposableLambdaKt.composableLambdaInstance(-222230815, true, (Function2<Composer, Integer, Unit>) (composer, changed) -> {
            // Runs the body unless the change bits report nothing changed; in that case it jumps
            // to the group end below.
            if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                            -222230815,
                            changed,
                            -1,
                            "dev.aura.console.runtime.AuraGameStartupUi.show.<anonymous>.<anonymous> (AuraGameStartupUi.kt:31)"
                    );
                }
                // sessionId and runtimeInfo are read from the fields when the content composes, so
                // the overlay shows whatever artwork is set at that moment.
                GamePosterKt.GameLoadingScreen(sessionId, runtimeInfo, null, composer, (GameLaunchArtwork.$stable) << 3, 4);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
            return Unit.INSTANCE;

        }));
        // MATCH_PARENT in both axes makes the overlay cover the whole content area.
        activity.addContentView(
                view,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // The field is set only after the view is attached; while it is non-null, a second show
        // returns early.
        composeView = view;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        ComposeView view = composeView;
        // Disposes at once when there is nothing to fade, animations are off system-wide, or the
        // activity is finishing, destroyed or not resumed, instead of starting a fade.
        if (view == null || !ValueAnimator.areAnimatorsEnabled() || activity.isFinishing() || activity.isDestroyed() || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            dispose();
            return;
        }
        // Fades alpha to 0 over 320 ms on the given ease curve, then disposes; a dispose that runs
        // first cancels this fade.
        view.animate()
                .alpha(0f)
                .setDuration(320L)
                .setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f))
                .withEndAction(this::dispose)
                .start();
    }

    @Override
    public void dispose() {
        // This guard makes dispose idempotent, so the listener hears false only once.
        if (disposed) {
            return;
        }
        disposed = true;
        // Setting closed here as well makes any later close or show return at once.
        closed = true;
        ComposeView view = composeView;
        if (view != null) {
            // Stops a fade that close started, so it does not keep running on a view that is being
            // removed.
            view.animate().cancel();
            view.disposeComposition();
            ViewParent parent = view.getParent();
            ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (viewGroup != null) {
                viewGroup.removeView(view);
            }
        }
        composeView = null;
        runtimeInfo = null;
        // This is reported even when show never attached a view, for example after a show that hit
        // its guard.
        visibilityListener.invoke(false);
    }
}
