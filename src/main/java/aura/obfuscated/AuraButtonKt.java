/*
 * Wraps the Material 3 Button, TextButton, OutlinedButton, IconButton, Switch and OutlinedCard.
 * The caller's click or check callback reaches them through feedback handling, and the caller's
 * modifier passes through controllerTopEdgeBounce. Each wrapper merges the caller's change flags
 * with the composer's own comparisons into a dirty word. It then skips or fills in omitted
 * parameters, calls the Material control with remapped flags, and registers a restart lambda. The
 * restart methods pass the captured, already-defaulted arguments back into the same composable
 * with bit 0 set, which is how a recomposition re-enters. The switch differs: its handler is a
 * remembered lambda that forwards a change only while the page-transition local reports active.
 */
package aura.obfuscated;

import android.view.View;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.CardKt;
import androidx.compose.material3.IconButtonKt;
import androidx.compose.material3.SwitchKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableInferredTarget;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Material 3 controls wrapped so every click goes through feedbackAction and every control gets
 * controllerTopEdgeBounce and feedback interactions. Each composable takes change flags in
 * changedFlags, with bit 0 plus one 3-bit field per parameter (parameter n at bits 3n+1 to 3n+3).
 * It takes default flags in defaultFlags, where bit n set means parameter n was omitted.
 */
public final class AuraButtonKt {
    /**
     * Filled button: the click goes through feedbackAction and the modifier through
     * controllerTopEdgeBounce. An omitted enabled becomes true, and an omitted shape, colors or
     * padding comes from ButtonDefaults' filled-button values. The annotation ties both this
     * function and its content lambda to the UI applier.
     */
    @ComposableInferredTarget(scheme = "[androidx.compose.ui.UiComposable[androidx.compose.ui.UiComposable]]")
    public static final void FeedbackButton(@NotNull Function0<Unit> onClick, @Nullable Modifier modifier, boolean enabled, @Nullable Shape shape, @Nullable ButtonColors buttonColors, @Nullable PaddingValues paddingValues, @NotNull Function3<? super RowScope, ? super Composer, ? super Integer, Unit> content, @Nullable Composer composer, int changedFlags, int defaultFlags) {
        // The group opened here must be closed by endRestartGroup before returning, on the skip
        // path as well as the execute path.
        Composer composer2 = composer.startRestartGroup(-215341802);
        int dirty = changedFlags;
        // A field is filled only when the caller left it uncertain (0). onClick is compared by
        // instance, giving 4 (value 2, changed) or 2 (value 1, unchanged) in bits 1 to 3.
        if ((changedFlags & 6) == 0) {
            if (composer2.changedInstance(onClick)) {
                dirty |= 4;
            } else {
                dirty |= 2;
            }
        }
        int i4 = defaultFlags & 2;
        // An omitted modifier is marked 48, value 3 (static) in bits 4 to 6, because its
        // replacement Modifier.Companion is the same object on every run; an omitted enabled gets
        // 384 the same way.
        if (i4 != 0) {
            dirty |= 48;
        } else if ((changedFlags & 48) == 0) {
            dirty |= composer2.changed(modifier) ? 32 : 16;
        }
        int i5 = defaultFlags & 4;
        if (i5 != 0) {
            dirty |= 384;
        } else if ((changedFlags & 384) == 0) {
            dirty |= composer2.changed(enabled) ? 256 : 128;
        }
        // Shape, colors and padding are compared only when supplied. When omitted they get value 1
        // here, and their field is cleared to 0 (uncertain) once the default has been substituted.
        if ((changedFlags & 3072) == 0) {
            dirty |= (defaultFlags & 8) == 0 && composer2.changed(shape) ? 2048 : 1024;
        }
        if ((changedFlags & 24576) == 0) {
            dirty |= (defaultFlags & 16) == 0 && composer2.changed(buttonColors) ? 16384 : 8192;
        }
        if ((196608 & changedFlags) == 0) {
            dirty |= (defaultFlags & 32) == 0 && composer2.changed(paddingValues) ? 131072 : 65536;
        }
        if ((1572864 & changedFlags) == 0) {
            if (composer2.changedInstance(content)) {
                dirty |= 1048576;
            } else {
                dirty |= 524288;
            }
        }
        // 599186 sets bit 3n+1 for each of the seven parameters (2+16+128+1024+8192+65536+524288).
        // Equality therefore means every field reads unchanged or static and bit 0 is clear, the
        // only case in which the first argument is false and the body may be skipped.
        if (composer2.shouldExecute((599187 & dirty) != 599186, dirty & 1)) {
            // Default values are worked out inside their own group, so the runtime can skip that
            // group on a restart and later report it invalid through getDefaultsInvalid.
            composer2.startDefaults();
            // Restart path: bit 0 is set and the defaults group is still valid. The arguments here
            // are the values captured after the previous run's substitution, so the group is
            // skipped and only the flags are adjusted.
            if ((changedFlags & 1) != 0 && !composer2.getDefaultsInvalid()) {
                composer2.skipToGroupEnd();
                if ((defaultFlags & 8) != 0) {
                    // -7169 clears bits 10 to 12, shape's field, to uncertain; -57345 and -458753
                    // below clear bits 13 to 15 (colors) and bits 16 to 18 (padding) the same way.
                    dirty &= -7169;
                }
                if ((defaultFlags & 16) != 0) {
                    dirty &= -57345;
                }
                if ((defaultFlags & 32) != 0) {
                    dirty &= -458753;
                }
            } else {
                // First run, or defaults invalidated: each omitted parameter, found by its
                // defaultFlags bit, receives its default value here.
                if (i4 != 0) {
                    modifier = Modifier.Companion;
                }
                if (i5 != 0) {
                    enabled = true;
                }
                if ((defaultFlags & 8) != 0) {
                    shape = ButtonDefaults.INSTANCE.getShape(composer2, ButtonDefaults.$stable);
                    dirty &= -7169;
                }
                if ((defaultFlags & 16) != 0) {
                    buttonColors = ButtonDefaults.INSTANCE.buttonColors(composer2, ButtonDefaults.$stable);
                    dirty &= -57345;
                }
                if ((defaultFlags & 32) != 0) {
                    paddingValues = ButtonDefaults.INSTANCE.getContentPadding();
                    dirty &= -458753;
                }
            }
            composer2.endDefaults();
            // The trace event spans only the execute path and is closed by the matching
            // traceEventEnd below.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-215341802, dirty, -1, "dev.aura.console.ui.FeedbackButton (FeedbackControls.kt:15)");
            }
            // Button takes onClick, modifier, enabled, shape, colors, elevation, border, padding,
            // interaction source and content. Enabled, shape and colors keep bits 7 to 15 (mask
            // 65408). Padding moves from bits 16-18 up 6 bits to slot 7, and content from bits
            // 19-21 up 9 bits to slot 9. The onClick and modifier slots stay 0 because new wrapped
            // values replace them. 96 sets bits 5 and 6, marking the null elevation and border as
            // omitted.
            ButtonKt.Button(InteractionFeedbackKt.feedbackAction(onClick, composer2, dirty & 14), ControllerFocusBoundaryKt.controllerTopEdgeBounce(modifier, composer2, (dirty >> 3) & 14), enabled, shape, buttonColors, null, null, paddingValues, InteractionFeedbackKt.rememberFeedbackInteractions(enabled, false, composer2, (dirty >> 6) & 14, 2), content, composer2, (dirty & 65408) | ((dirty << 6) & 29360128) | ((dirty << 9) & 1879048192), 96);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer2.skipToGroupEnd();
        }
        // scope is null when the runtime needs no way to rerun this group on its own, and then no
        // restart lambda is registered.
        ScopeUpdateScope scope = composer2.endRestartGroup();
        if (scope != null) {
            // These copies are taken after defaults were substituted. A restart therefore receives
            // concrete values, which is what lets the restart path skip the defaults group.
            final Modifier modifier2 = modifier;
            final boolean enabled2 = enabled;
            final Shape shape2 = shape;
            final ButtonColors buttonColors2 = buttonColors;
            final PaddingValues paddingValues2 = paddingValues;
            scope.updateScope((composer3, changed) -> restartFeedbackButton(onClick, modifier2, enabled2, shape2, buttonColors2, paddingValues2, content, changedFlags, defaultFlags, (Composer) composer3, ((Integer) changed).intValue()));
        }
    }

    /**
     * Text button: an omitted border becomes null, and omitted colors and padding come from
     * ButtonDefaults' text-button values; the shape is left for TextButton to fill in.
     */
    @ComposableInferredTarget(scheme = "[androidx.compose.ui.UiComposable[androidx.compose.ui.UiComposable]]")
    public static final void FeedbackTextButton(@NotNull Function0<Unit> onClick, @Nullable Modifier modifier, boolean enabled, @Nullable ButtonColors buttonColors, @Nullable BorderStroke borderStroke, @Nullable PaddingValues paddingValues, @NotNull Function3<? super RowScope, ? super Composer, ? super Integer, Unit> content, @Nullable Composer composer, int changedFlags, int defaultFlags) {
        Composer composer2 = composer.startRestartGroup(-1906901722);
        int dirty = changedFlags;
        if ((changedFlags & 6) == 0) {
            if (composer2.changedInstance(onClick)) {
                dirty |= 4;
            } else {
                dirty |= 2;
            }
        }
        int i4 = defaultFlags & 2;
        if (i4 != 0) {
            dirty |= 48;
        } else if ((changedFlags & 48) == 0) {
            dirty |= composer2.changed(modifier) ? 32 : 16;
        }
        int i5 = defaultFlags & 4;
        if (i5 != 0) {
            dirty |= 384;
        } else if ((changedFlags & 384) == 0) {
            dirty |= composer2.changed(enabled) ? 256 : 128;
        }
        if ((changedFlags & 3072) == 0) {
            dirty |= (defaultFlags & 8) == 0 && composer2.changed(buttonColors) ? 2048 : 1024;
        }
        // An omitted border's default is the constant null, so like the modifier it is marked
        // static (24576, value 3 in bits 13 to 15) and its field is never cleared later.
        int i6 = defaultFlags & 16;
        if (i6 != 0) {
            dirty |= 24576;
        } else if ((changedFlags & 24576) == 0) {
            dirty |= composer2.changed(borderStroke) ? 16384 : 8192;
        }
        if ((196608 & changedFlags) == 0) {
            dirty |= (defaultFlags & 32) == 0 && composer2.changed(paddingValues) ? 131072 : 65536;
        }
        if ((1572864 & changedFlags) == 0) {
            if (composer2.changedInstance(content)) {
                dirty |= 1048576;
            } else {
                dirty |= 524288;
            }
        }
        if (composer2.shouldExecute((599187 & dirty) != 599186, dirty & 1)) {
            composer2.startDefaults();
            // On restart only the colors and padding fields are cleared; the border keeps its
            // static mark because its default cannot differ between runs.
            if ((changedFlags & 1) != 0 && !composer2.getDefaultsInvalid()) {
                composer2.skipToGroupEnd();
                if ((defaultFlags & 8) != 0) {
                    dirty &= -7169;
                }
                if ((defaultFlags & 32) != 0) {
                    dirty &= -458753;
                }
            } else {
                if (i4 != 0) {
                    modifier = Modifier.Companion;
                }
                if (i5 != 0) {
                    enabled = true;
                }
                if ((defaultFlags & 8) != 0) {
                    buttonColors = ButtonDefaults.INSTANCE.textButtonColors(composer2, ButtonDefaults.$stable);
                    dirty &= -7169;
                }
                if (i6 != 0) {
                    borderStroke = null;
                }
                if ((defaultFlags & 32) != 0) {
                    paddingValues = ButtonDefaults.INSTANCE.getTextButtonContentPadding();
                    dirty &= -458753;
                }
            }
            composer2.endDefaults();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1906901722, dirty, -1, "dev.aura.console.ui.FeedbackTextButton (FeedbackControls.kt:23)");
            }
            // TextButton uses the same slot order as Button. Enabled stays at bits 7-9. Colors
            // (bits 10-12) shift up 3 to slot 4, border (bits 13-15) up 6 to slot 6, padding (bits
            // 16-18) up 6 to slot 7, and content up 9 to slot 9. 40 sets bits 3 and 5, marking the
            // null shape and elevation as omitted.
            ButtonKt.TextButton(InteractionFeedbackKt.feedbackAction(onClick, composer2, dirty & 14), ControllerFocusBoundaryKt.controllerTopEdgeBounce(modifier, composer2, (dirty >> 3) & 14), enabled, null, buttonColors, null, borderStroke, paddingValues, InteractionFeedbackKt.rememberFeedbackInteractions(enabled, false, composer2, (dirty >> 6) & 14, 2), content, composer2, (dirty & 896) | ((dirty << 3) & 57344) | ((dirty << 6) & 3670016) | ((dirty << 6) & 29360128) | ((dirty << 9) & 1879048192), 40);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer2.skipToGroupEnd();
        }
        ScopeUpdateScope scope = composer2.endRestartGroup();
        if (scope != null) {
            final Modifier modifier3 = modifier;
            final boolean enabled3 = enabled;
            final ButtonColors buttonColors2 = buttonColors;
            final BorderStroke borderStroke2 = borderStroke;
            final PaddingValues paddingValues2 = paddingValues;
            scope.updateScope((composer3, changed) -> restartFeedbackTextButton(onClick, modifier3, enabled3, buttonColors2, borderStroke2, paddingValues2, content, changedFlags, defaultFlags, (Composer) composer3, ((Integer) changed).intValue()));
        }
    }

    /**
     * Outlined button: omitted shape, border, colors and padding come from ButtonDefaults'
     * outlined values, and an omitted enabled becomes true.
     */
    @ComposableInferredTarget(scheme = "[androidx.compose.ui.UiComposable[androidx.compose.ui.UiComposable]]")
    public static final void FeedbackOutlinedButton(@NotNull Function0<Unit> onClick, @Nullable Modifier modifier, boolean enabled, @Nullable Shape shape, @Nullable BorderStroke borderStroke, @Nullable ButtonColors buttonColors, @Nullable PaddingValues paddingValues, @NotNull Function3<? super RowScope, ? super Composer, ? super Integer, Unit> content, @Nullable Composer composer, int changedFlags, int defaultFlags) {
        Composer composer2 = composer.startRestartGroup(216221090);
        int dirty = changedFlags;
        if ((changedFlags & 6) == 0) {
            if (composer2.changedInstance(onClick)) {
                dirty |= 4;
            } else {
                dirty |= 2;
            }
        }
        int i4 = defaultFlags & 2;
        if (i4 != 0) {
            dirty |= 48;
        } else if ((changedFlags & 48) == 0) {
            dirty |= composer2.changed(modifier) ? 32 : 16;
        }
        int i5 = defaultFlags & 4;
        if (i5 != 0) {
            dirty |= 384;
        } else if ((changedFlags & 384) == 0) {
            dirty |= composer2.changed(enabled) ? 256 : 128;
        }
        if ((changedFlags & 3072) == 0) {
            dirty |= (defaultFlags & 8) == 0 && composer2.changed(shape) ? 2048 : 1024;
        }
        if ((changedFlags & 24576) == 0) {
            dirty |= (defaultFlags & 16) == 0 && composer2.changed(borderStroke) ? 16384 : 8192;
        }
        if ((196608 & changedFlags) == 0) {
            dirty |= (defaultFlags & 32) == 0 && composer2.changed(buttonColors) ? 131072 : 65536;
        }
        if ((1572864 & changedFlags) == 0) {
            // Padding is the seventh parameter (index 6): its default bit is 64 and its field is
            // bits 19 to 21, leaving content in bits 22 to 24.
            if ((defaultFlags & 64) == 0 && composer2.changed(paddingValues)) {
                dirty |= 1048576;
            } else {
                dirty |= 524288;
            }
        }
        if ((12582912 & changedFlags) == 0) {
            dirty |= composer2.changedInstance(content) ? 8388608 : 4194304;
        }
        // With eight parameters the unchanged pattern gains bit 22 (4194304), so 599186 becomes
        // 4793490, and bit 0 makes the mask 4793491.
        if (composer2.shouldExecute((4793491 & dirty) != 4793490, dirty & 1)) {
            composer2.startDefaults();
            if ((changedFlags & 1) != 0 && !composer2.getDefaultsInvalid()) {
                composer2.skipToGroupEnd();
                if ((defaultFlags & 8) != 0) {
                    dirty &= -7169;
                }
                if ((defaultFlags & 16) != 0) {
                    dirty &= -57345;
                }
                if ((defaultFlags & 32) != 0) {
                    dirty &= -458753;
                }
                if ((defaultFlags & 64) != 0) {
                    // -3670017 clears bits 19 to 21, padding's field, matching the extra default
                    // bit 64.
                    dirty &= -3670017;
                }
            } else {
                if (i4 != 0) {
                    modifier = Modifier.Companion;
                }
                // enabled is filled in before the border below, which reads it, so an omitted
                // enabled reaches outlinedButtonBorder as true.
                if (i5 != 0) {
                    enabled = true;
                }
                if ((defaultFlags & 8) != 0) {
                    shape = ButtonDefaults.INSTANCE.getOutlinedShape(composer2, ButtonDefaults.$stable);
                    dirty &= -7169;
                }
                if ((defaultFlags & 16) != 0) {
                    // (dirty >> 6) & 14 moves enabled's change field into the first-parameter slot
                    // of outlinedButtonBorder.
                    borderStroke = ButtonDefaults.INSTANCE.outlinedButtonBorder(enabled, composer2, ((dirty >> 6) & 14) | (ButtonDefaults.$stable << 3), 0);
                    dirty &= -57345;
                }
                if ((defaultFlags & 32) != 0) {
                    buttonColors = ButtonDefaults.INSTANCE.outlinedButtonColors(composer2, ButtonDefaults.$stable);
                    dirty &= -458753;
                }
                if ((defaultFlags & 64) != 0) {
                    paddingValues = ButtonDefaults.INSTANCE.getContentPadding();
                    dirty &= -3670017;
                }
            }
            composer2.endDefaults();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(216221090, dirty, -1, "dev.aura.console.ui.FeedbackOutlinedButton (FeedbackControls.kt:33)");
            }
            // The wrapped click is built before OutlinedButton is called and stays the same across
            // runs only as far as feedbackAction itself remembers it.
            Function0<Unit> feedbackAction = InteractionFeedbackKt.feedbackAction(onClick, composer2, dirty & 14);
            // Enabled and shape keep bits 7 to 12 (mask 8064). Colors move down 3 bits from 16-18
            // to slot 4, border up 6 from 13-15 to slot 6, padding up 3 from 19-21 to slot 7, and
            // content up 6 from 22-24 to slot 9. 32 marks only the null elevation as omitted.
            ButtonKt.OutlinedButton(feedbackAction, ControllerFocusBoundaryKt.controllerTopEdgeBounce(modifier, composer2, (dirty >> 3) & 14), enabled, shape, buttonColors, null, borderStroke, paddingValues, InteractionFeedbackKt.rememberFeedbackInteractions(enabled, false, composer2, (dirty >> 6) & 14, 2), content, composer2, (dirty & 8064) | ((dirty >> 3) & 57344) | ((dirty << 6) & 3670016) | ((dirty << 3) & 29360128) | ((dirty << 6) & 1879048192), 32);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer2.skipToGroupEnd();
        }
        ScopeUpdateScope scope = composer2.endRestartGroup();
        if (scope != null) {
            final Modifier modifier3 = modifier;
            final boolean enabled2 = enabled;
            final Shape shape2 = shape;
            final BorderStroke borderStroke2 = borderStroke;
            final ButtonColors buttonColors2 = buttonColors;
            final PaddingValues paddingValues2 = paddingValues;
            scope.updateScope((composer3, changed) -> restartFeedbackOutlinedButton(onClick, modifier3, enabled2, shape2, borderStroke2, buttonColors2, paddingValues2, content, changedFlags, defaultFlags, (Composer) composer3, ((Integer) changed).intValue()));
        }
    }

    /**
     * Icon button with no defaults group: its only defaults, Modifier.Companion and true, are
     * constants, so they are simply reassigned on each executing run.
     */
    @ComposableInferredTarget(scheme = "[androidx.compose.ui.UiComposable[androidx.compose.ui.UiComposable]]")
    public static final void FeedbackIconButton(@NotNull Function0<Unit> onClick, @Nullable Modifier modifier, boolean enabled, @NotNull Function2<? super Composer, ? super Integer, Unit> content, @Nullable Composer composer, int changedFlags, int defaultFlags) {
        Composer composer2 = composer.startRestartGroup(-245092336);
        int dirty = changedFlags;
        if ((changedFlags & 6) == 0) {
            if (composer2.changedInstance(onClick)) {
                dirty |= 4;
            } else {
                dirty |= 2;
            }
        }
        int i4 = defaultFlags & 2;
        if (i4 != 0) {
            dirty |= 48;
        } else if ((changedFlags & 48) == 0) {
            dirty |= composer2.changed(modifier) ? 32 : 16;
        }
        int i5 = defaultFlags & 4;
        if (i5 != 0) {
            dirty |= 384;
        } else if ((changedFlags & 384) == 0) {
            dirty |= composer2.changed(enabled) ? 256 : 128;
        }
        if ((changedFlags & 3072) == 0) {
            dirty |= composer2.changedInstance(content) ? 2048 : 1024;
        }
        // 1171 is bit 0 plus bits 1, 4, 7 and 10, one unchanged bit for each of the four
        // parameters.
        if (composer2.shouldExecute((dirty & 1171) != 1170, dirty & 1)) {
            if (i4 != 0) {
                modifier = Modifier.Companion;
            }
            if (i5 != 0) {
                enabled = true;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-245092336, dirty, -1, "dev.aura.console.ui.FeedbackIconButton (FeedbackControls.kt:40)");
            }
            // Enabled stays at bits 7-9, and content moves from bits 10-12 up 9 bits to slot 6. 40
            // marks the fourth and sixth arguments, both passed as null, as omitted.
            IconButtonKt.IconButton(InteractionFeedbackKt.feedbackAction(onClick, composer2, dirty & 14), ControllerFocusBoundaryKt.controllerTopEdgeBounce(modifier, composer2, (dirty >> 3) & 14), enabled, null, InteractionFeedbackKt.rememberFeedbackInteractions(enabled, false, composer2, (dirty >> 6) & 14, 2), null, content, composer2, (dirty & 896) | ((dirty << 9) & 3670016), 40);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer2.skipToGroupEnd();
        }
        ScopeUpdateScope scope = composer2.endRestartGroup();
        if (scope != null) {
            final Modifier modifier2 = modifier;
            final boolean enabled2 = enabled;
            scope.updateScope((composer3, changed) -> restartFeedbackIconButton(onClick, modifier2, enabled2, content, changedFlags, defaultFlags, (Composer) composer3, ((Integer) changed).intValue()));
        }
    }

    /**
     * Switch whose check changes go through onSwitchCheckedChange, playing forward feedback before
     * the caller's callback and only while the page-transition local is active. The interaction
     * source is built with both of its flags defaulted.
     */
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public static final void FeedbackSwitch(boolean isChecked, @NotNull final Function1<? super Boolean, Unit> onCheckedChange, @Nullable Modifier modifier, @Nullable Composer composer, int changedFlags, int defaultFlags) {
        Composer composer2 = composer.startRestartGroup(1766960367);
        int dirty = changedFlags;
        // isChecked is a plain boolean, so it is compared by value with changed rather than by
        // instance.
        if ((changedFlags & 6) == 0) {
            if (composer2.changed(isChecked)) {
                dirty |= 4;
            } else {
                dirty |= 2;
            }
        }
        if ((changedFlags & 48) == 0) {
            dirty |= composer2.changedInstance(onCheckedChange) ? 32 : 16;
        }
        int i4 = defaultFlags & 4;
        if (i4 != 0) {
            dirty |= 384;
        } else if ((changedFlags & 384) == 0) {
            dirty |= composer2.changed(modifier) ? 256 : 128;
        }
        if (composer2.shouldExecute((dirty & 147) != 146, dirty & 1)) {
            if (i4 != 0) {
                modifier = Modifier.Companion;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1766960367, dirty, -1, "dev.aura.console.ui.FeedbackSwitch (FeedbackControls.kt:46)");
            }
            // These three composition locals feed the change handler; the controller may be null,
            // which onSwitchCheckedChange checks before using it.
            final FeedbackController feedbackPlayer = (FeedbackController) composer2.consume(InteractionFeedbackKt.getLocalFeedbackController());
            final View view = (View) composer2.consume(AndroidCompositionLocals_androidKt.getLocalView());
            final boolean booleanValue = ((Boolean) composer2.consume(ConsolePageTransition.getLocalActive())).booleanValue();
            // The handler is rebuilt if any value it captures changes: the active flag, the
            // controller or the view.
            boolean inputsChanged = composer2.changed(booleanValue) | composer2.changedInstance(feedbackPlayer) | composer2.changedInstance(view);
            // 112 covers bits 4 to 6, onCheckedChange's field. Only value 2 (32, changed) counts,
            // so an unchanged or static callback keeps the stored lambda.
            boolean callbackChanged = (dirty & 112) == 32;
            Object remembered = composer2.rememberedValue();
            // The Empty sentinel means this slot has never been written, as on first composition,
            // so the lambda is built and stored.
            if (inputsChanged | callbackChanged || remembered == Composer.Companion.getEmpty()) {
                remembered = (Function1<Boolean, Unit>) checked -> onSwitchCheckedChange(booleanValue, feedbackPlayer, view, onCheckedChange, checked);
                composer2.updateRememberedValue(remembered);
            }
            // Checked is Switch's first parameter, so isChecked's field passes through as
            // dirty & 14. Mask 56 (bits 3-5) marks the fourth to sixth arguments as defaulted, so
            // Switch computes those itself. Mask 3 defaults both flags of
            // rememberFeedbackInteractions.
            SwitchKt.Switch(isChecked, (Function1) remembered, ControllerFocusBoundaryKt.controllerTopEdgeBounce(modifier, composer2, (dirty >> 6) & 14), null, false, null, InteractionFeedbackKt.rememberFeedbackInteractions(false, false, composer2, 0, 3), composer2, dirty & 14, 56);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer2.skipToGroupEnd();
        }
        ScopeUpdateScope scope = composer2.endRestartGroup();
        if (scope != null) {
            final Modifier modifier2 = modifier;
            scope.updateScope((composer3, changed) -> restartFeedbackSwitch(isChecked, onCheckedChange, modifier2, changedFlags, defaultFlags, (Composer) composer3, ((Integer) changed).intValue()));
        }
    }

    /**
     * Outlined card whose click goes through feedbackAction; an omitted enabled becomes true and
     * the card's remaining styling is left for OutlinedCard to fill in.
     */
    @ComposableInferredTarget(scheme = "[androidx.compose.ui.UiComposable[androidx.compose.ui.UiComposable]]")
    public static final void FeedbackOutlinedCard(@NotNull Function0<Unit> onClick, @Nullable Modifier modifier, boolean enabled, @NotNull Function3<? super ColumnScope, ? super Composer, ? super Integer, Unit> content, @Nullable Composer composer, int changedFlags, int defaultFlags) {
        Composer composer2 = composer.startRestartGroup(259373290);
        int dirty = changedFlags;
        if ((changedFlags & 6) == 0) {
            if (composer2.changedInstance(onClick)) {
                dirty |= 4;
            } else {
                dirty |= 2;
            }
        }
        int i4 = defaultFlags & 2;
        if (i4 != 0) {
            dirty |= 48;
        } else if ((changedFlags & 48) == 0) {
            dirty |= composer2.changed(modifier) ? 32 : 16;
        }
        int i5 = defaultFlags & 4;
        if (i5 != 0) {
            dirty |= 384;
        } else if ((changedFlags & 384) == 0) {
            dirty |= composer2.changed(enabled) ? 256 : 128;
        }
        if ((changedFlags & 3072) == 0) {
            dirty |= composer2.changedInstance(content) ? 2048 : 1024;
        }
        if (composer2.shouldExecute((dirty & 1171) != 1170, dirty & 1)) {
            if (i4 != 0) {
                modifier = Modifier.Companion;
            }
            if (i5 != 0) {
                enabled = true;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(259373290, dirty, -1, "dev.aura.console.ui.FeedbackOutlinedCard (FeedbackControls.kt:56)");
            }
            // Enabled keeps bits 7-9, and content moves from bits 10-12 up 15 bits to 25-27, slot
            // 8. 120 sets bits 3 to 6, marking the four null arguments as omitted.
            CardKt.OutlinedCard(InteractionFeedbackKt.feedbackAction(onClick, composer2, dirty & 14), ControllerFocusBoundaryKt.controllerTopEdgeBounce(modifier, composer2, (dirty >> 3) & 14), enabled, null, null, null, null, InteractionFeedbackKt.rememberFeedbackInteractions(enabled, false, composer2, (dirty >> 6) & 14, 2), content, composer2, (dirty & 896) | ((dirty << 15) & 234881024), 120);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer2.skipToGroupEnd();
        }
        ScopeUpdateScope scope = composer2.endRestartGroup();
        if (scope != null) {
            final Modifier modifier2 = modifier;
            final boolean enabled2 = enabled;
            scope.updateScope((composer3, changed) -> restartFeedbackOutlinedCard(onClick, modifier2, enabled2, content, changedFlags, defaultFlags, (Composer) composer3, ((Integer) changed).intValue()));
        }
    }

    /**
     * Restart entry for FeedbackButton. It reruns with the captured arguments and the original
     * defaultFlags, while changedFlags | 1 sets the force bit that makes shouldExecute run the
     * body and makes the defaults group skippable.
     */
    public static final Unit restartFeedbackButton(Function0 onClick, Modifier modifier, boolean enabled, Shape shape, ButtonColors buttonColors, PaddingValues paddingValues, Function3 content, int changedFlags, int defaultFlags, Composer composer, int changed) {
        FeedbackButton(onClick, modifier, enabled, shape, buttonColors, paddingValues, content, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
        return Unit.INSTANCE;
    }

    /**
     * Restart entry for FeedbackTextButton, following the same pattern of captured arguments,
     * original defaultFlags and the force bit.
     */
    public static final Unit restartFeedbackTextButton(Function0 onClick, Modifier modifier, boolean enabled, ButtonColors buttonColors, BorderStroke borderStroke, PaddingValues paddingValues, Function3 content, int changedFlags, int defaultFlags, Composer composer, int changed) {
        FeedbackTextButton(onClick, modifier, enabled, buttonColors, borderStroke, paddingValues, content, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
        return Unit.INSTANCE;
    }

    /**
     * Restart entry for FeedbackOutlinedButton. Its captured border was built from the enabled
     * value seen at capture time.
     */
    public static final Unit restartFeedbackOutlinedButton(Function0 onClick, Modifier modifier, boolean enabled, Shape shape, BorderStroke borderStroke, ButtonColors buttonColors, PaddingValues paddingValues, Function3 content, int changedFlags, int defaultFlags, Composer composer, int changed) {
        FeedbackOutlinedButton(onClick, modifier, enabled, shape, borderStroke, buttonColors, paddingValues, content, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
        return Unit.INSTANCE;
    }

    /**
     * Restart entry for FeedbackIconButton; the constant defaults are simply reassigned on the
     * rerun.
     */
    public static final Unit restartFeedbackIconButton(Function0 onClick, Modifier modifier, boolean enabled, Function2 content, int changedFlags, int defaultFlags, Composer composer, int changed) {
        FeedbackIconButton(onClick, modifier, enabled, content, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
        return Unit.INSTANCE;
    }

    // Forwards a switch change only while active, playing feedback on the view first.
    public static final Unit onSwitchCheckedChange(boolean active, FeedbackController feedbackPlayer, View view, Function1 onCheckedChange, boolean checked) {
        // active is the value captured when the lambda was remembered. It is a remember key, so a
        // change in the local replaces this lambda on the next composition.
        if (active) {
            // A missing controller only drops the feedback; the callback below still runs while
            // active.
            if (feedbackPlayer != null) {
                feedbackPlayer.onMoveForward(view);
            }
            // While inactive nothing reaches the caller, so the value it passes as isChecked stays
            // unchanged.
            onCheckedChange.invoke(checked);
        }
        return Unit.INSTANCE;
    }

    /**
     * Restart entry for FeedbackSwitch. It reruns with the captured isChecked, callback and
     * defaulted modifier.
     */
    public static final Unit restartFeedbackSwitch(boolean isChecked, Function1 onCheckedChange, Modifier modifier, int changedFlags, int defaultFlags, Composer composer, int changed) {
        FeedbackSwitch(isChecked, onCheckedChange, modifier, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
        return Unit.INSTANCE;
    }

    /**
     * Restart entry for FeedbackOutlinedCard, using the same pattern of captured arguments,
     * original defaultFlags and the force bit.
     */
    public static final Unit restartFeedbackOutlinedCard(Function0 onClick, Modifier modifier, boolean enabled, Function3 content, int changedFlags, int defaultFlags, Composer composer, int changed) {
        FeedbackOutlinedCard(onClick, modifier, enabled, content, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
        return Unit.INSTANCE;
    }
}
