/*
 * FrameLayout that builds and tears down Compose content on demand. attachContent creates a
 * ComposeView parented to the supplied CompositionContext, and that view renders
 * SavedConsoleContent with the host's SaveableStateHolder and content lambda. detachContent
 * disposes that view and removes it. The nullable composeView field is the only changing state.
 * Repeated attachContent calls never add a second view, and detachContent on a host with no view
 * returns false.
 */
package aura.obfuscated;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionContext;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.StabilityInferred;
import androidx.compose.runtime.saveable.SaveableStateHolder;
import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.platform.ViewCompositionStrategy;

import dev.aura.console.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(
        parameters = 0
)
@SuppressLint({"ViewConstructor"})
public final class ConsoleContentHost extends FrameLayout {
    public static final int $stable = 8;
    @NotNull
    public final CompositionContext compositionContext;
    @NotNull
    public final SaveableStateHolder stateHolder;
    @NotNull
    public final Function2<Composer, Integer, Unit> content;
    @Nullable
    public ComposeView composeView;

    public ConsoleContentHost(@NotNull Context context, @NotNull CompositionContext compositionContext, @NotNull SaveableStateHolder stateHolder, @NotNull Function2<? super Composer, ? super Integer, Unit> content) {
        super(context);
        this.compositionContext = compositionContext;
        this.stateHolder = stateHolder;
        this.content = (Function2<Composer, Integer, Unit>) content;
    }

    // Body of the composable lambda installed by attachContent. shouldExecute gets whether (i & 3)
    // differs from 2, plus bit 0 of i. When it returns false, the group is skipped with
    // skipToGroupEnd. Otherwise the host's stateHolder and content are passed on with a changed
    // mask of 0.
    @Composable
    public static final Unit renderContent(ConsoleContentHost consoleContentHost, Composer composer, int i) {
        if (composer.shouldExecute((i & 3) != 2, i & 1)) {
            // The trace start here and the trace end after the call are each made only while a
            // trace is in progress, so they stay paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1123772372, i, -1, "dev.aura.console.ui.ConsoleContentHost.show.<anonymous>.<anonymous> (ConsoleContentHost.kt:34)");
            }

            SavedConsoleContentKt.SavedConsoleContent(consoleContentHost.stateHolder, consoleContentHost.content, composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }

    public final void attachContent() {
        // The null check keeps attachContent idempotent: a second call while a view exists does
        // nothing.
        if (this.composeView == null) {
            ComposeView view = new ComposeView(this.getContext(), null, 0);
            view.setId(R.id.aura_console_content);
            // Parenting to the given CompositionContext links this separate ComposeView to the
            // surrounding composition.
            view.setParentCompositionContext(this.compositionContext);
            // The composition is also disposed when the view leaves the window, independently of
            // detachContent.
            view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow.INSTANCE);
            // The lambda captures this host, so renderContent reads the host's stateHolder and
            // content fields when it runs.
            view.setContent((Function2) ComposableLambdaKt.composableLambdaInstance(1123772372, true,
                    (Function2) (composer, changed) -> renderContent(this, (Composer) composer, ((Integer) changed).intValue())));
            this.composeView = view;
            // The content fills the host in both directions.
            this.addView(view, new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    // Returns true only when a view was attached and has now been removed.
    public final boolean detachContent() {
        ComposeView view = this.composeView;
        if (view == null) {
            return false;
        } else {
            // Disposing before removeView ends the composition explicitly. Clearing the field
            // afterwards lets a later attachContent build a fresh view.
            view.disposeComposition();
            this.removeView(view);
            this.composeView = null;
            return true;
        }
    }
}
