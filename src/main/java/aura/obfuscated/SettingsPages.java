/*
 * Two Compose screens for the settings area. AdvancedSettingsPage collects stability, debug,
 * Vulkan-driver and component-update state from the view model's flows and builds eight
 * SettingsItem rows, whose clicks pass a ControllerPageKind to onSectionSelected; it hands them to
 * SettingsList. DebugSettingsPage shows an on/off pair bound to the startup debug mode and, only
 * while that mode is on, a trace row. Both pages follow the restart-group protocol: $dirty records
 * which arguments changed, an all-unchanged call skips, and the update helpers re-enter a page
 * when it must recompose.
 */
package aura.obfuscated;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.rounded.VolumeUpKt;
import androidx.compose.material.icons.rounded.BugReportKt;
import androidx.compose.material.icons.rounded.ComputerKt;
import androidx.compose.material.icons.rounded.DeveloperModeKt;
import androidx.compose.material.icons.rounded.FolderOpenKt;
import androidx.compose.material.icons.rounded.MemoryKt;
import androidx.compose.material.icons.rounded.SpeedKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.State;
import androidx.lifecycle.LifecycleOwner;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.lifecycle.compose.FlowExtKt;

import dev.aura.console.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SettingsPages {
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public static final void AdvancedSettingsPage(@NotNull GameDownloadViewModel viewModel, @NotNull DiagnosticsController diagnosticsController, @NotNull Function0<Unit> onBack, @NotNull Function1<? super ControllerPageKind, Unit> onSectionSelected, @Nullable Composer composer, int $changed) {
        // Each argument owns a slot in $changed and $dirty above the low force bit: viewModel uses
        // 2/4/8, diagnosticsController 16/32, onBack 128/256 and onSectionSelected 1024/2048. When
        // the caller has not already classified a slot, the composer compares the argument and
        // sets the slot's changed bit or its same bit.
        Composer $composer = composer.startRestartGroup(-1542204176);
        int $dirty = $changed;
        if (($changed & 6) == 0) {
            // When bit 8 is set, viewModel is compared by instance with changedInstance rather
            // than with changed.
            $dirty |= (($changed & 8) == 0 ? $composer.changed(viewModel) : $composer.changedInstance(viewModel)) ? 4 : 2;
        }
        if (($changed & 48) == 0) {
            $dirty |= $composer.changed(diagnosticsController) ? 32 : 16;
        }
        if (($changed & 384) == 0) {
            $dirty |= $composer.changedInstance(onBack) ? 256 : 128;
        }
        if (($changed & 3072) == 0) {
            $dirty |= $composer.changedInstance(onSectionSelected) ? 2048 : 1024;
        }
        // 1171 picks out the force bit and the four same bits (2, 16, 128, 1024). The result
        // equals 1170 only when every argument reported same and no force was requested, which is
        // the only case where shouldExecute may skip the body.
        boolean z = ($dirty & 1171) != 1170;
        if ($composer.shouldExecute(z, $dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1542204176, $dirty, -1, "dev.aura.console.ui.AdvancedSettingsPage (AdvancedSettingsPage.kt:14)");
            }
            LocalizedStrings strings = AppStringsKt.rememberAppStrings($composer, 0);
            // Each flow becomes lifecycle-aware State, so a new emission recomposes the page and
            // rebuilds the row text. The trailing 7 tells collectAsStateWithLifecycle to use its
            // defaults for the three arguments passed as null.
            State stabilityEnabled$delegate = FlowExtKt.collectAsStateWithLifecycle(viewModel.getApp().getWineController().getStabilityMode(), (LifecycleOwner) null, null, null, $composer, 0, 7);
            State debugEnabled$delegate = FlowExtKt.collectAsStateWithLifecycle(viewModel.getApp().getWineController().getStartupDebugMode(), (LifecycleOwner) null, null, null, $composer, 0, 7);
            State winlatorConfig$delegate = FlowExtKt.collectAsStateWithLifecycle(viewModel.getApp().getWineController().getContainerHelper().getState(), (LifecycleOwner) null, null, null, $composer, 0, 7);
            State runtimeSettings$delegate = FlowExtKt.collectAsStateWithLifecycle(viewModel.getApp().getComponentUpdater().getState(), (LifecycleOwner) null, null, null, $composer, 0, 7);
            GpuDriver vulkanConfig;
            String winlatorSummary;
            // The Vulkan summary falls back to the custom-configuration string when no driver is
            // selected or describeDriver returns null.
            if ((vulkanConfig = readWinlatorConfig(winlatorConfig$delegate).getSelectedValue()) == null || (winlatorSummary = VulkanDriverSettingsKt.describeDriver(vulkanConfig, readRuntimeSettings(runtimeSettings$delegate), strings)) == null) {
                winlatorSummary = strings.getFormattedString(R.string.aura_custom_winlator_configuration, new Object[0]);
            }
            String aura_advanced_mode = strings.getFormattedString(R.string.aura_advanced_mode, new Object[0]);
            SettingsItem runtimeItem = settingsItem(onSectionSelected, ControllerPageKind.RUNTIME, strings.getFormattedString(R.string.aura_built_in_winlator, new Object[0]), strings.getFormattedString(R.string.aura_wine_box64_windows_game_runtime, new Object[0]), ComputerKt.getComputer(Icons.Rounded.INSTANCE));
            SettingsItem filesItem = settingsItem(onSectionSelected, ControllerPageKind.FILES, strings.getFormattedString(R.string.aura_files_title, new Object[0]), strings.getFormattedString(R.string.aura_files_description, new Object[0]), FolderOpenKt.getFolderOpen(Icons.Rounded.INSTANCE));
            SettingsItem audioItem = settingsItem(onSectionSelected, ControllerPageKind.AUDIO, strings.getFormattedString(R.string.aura_game_audio, new Object[0]), strings.getFormattedString(R.string.aura_audio_choices, new Object[0]), VolumeUpKt.getVolumeUp(Icons.AutoMirrored.Rounded.INSTANCE));
            SettingsItem performanceItem = settingsItem(onSectionSelected, ControllerPageKind.PERFORMANCE, strings.getFormattedString(R.string.aura_runtime_performance, new Object[0]), strings.getFormattedString(R.string.aura_runtime_performance_description, new Object[0]), SpeedKt.getSpeed(Icons.Rounded.INSTANCE));
            String aura_vulkan_driver = strings.getFormattedString(R.string.aura_vulkan_driver, new Object[0]);
            // The driver summary becomes the single format argument of the applies-on-next-launch
            // description.
            SettingsItem vulkanItem = settingsItem(onSectionSelected, ControllerPageKind.VULKAN, aura_vulkan_driver, strings.getFormattedString(R.string.aura_applies_next_game_launch, new Object[]{winlatorSummary}), MemoryKt.getMemory(Icons.Rounded.INSTANCE));
            // The crash row's description comes from diagnosticsController, so its text follows
            // that controller's state.
            SettingsItem crashItem = settingsItem(onSectionSelected, ControllerPageKind.CRASH, strings.getFormattedString(R.string.aura_crash_diagnostics, new Object[0]), diagnosticsController.describeState(strings), BugReportKt.getBugReport(Icons.Rounded.INSTANCE));
            // The stability title puts the on/off word through a format argument, whereas the
            // debug title below appends it after a " · " separator.
            String text = strings.getFormattedString(R.string.aura_stability_mode, new Object[]{strings.getFormattedString(isStabilityEnabled(stabilityEnabled$delegate) ? R.string.aura_on : R.string.aura_off, new Object[0])});
            SettingsItem stabilityItem = settingsItem(onSectionSelected, ControllerPageKind.STABILITY, text, strings.getFormattedString(R.string.aura_stability_mode_description, new Object[0]), SpeedKt.getSpeed(Icons.Rounded.INSTANCE));
            String aura_debug_mode = strings.getFormattedString(R.string.aura_debug_mode, new Object[0]);
            String text2 = aura_debug_mode + " · " + strings.getFormattedString(isDebugEnabled(debugEnabled$delegate) ? R.string.aura_on : R.string.aura_off, new Object[0]);
            SettingsItem debugItem = settingsItem(onSectionSelected, ControllerPageKind.DEBUG, text2, strings.getFormattedString(R.string.aura_debug_mode_description, new Object[0]), DeveloperModeKt.getDeveloperMode(Icons.Rounded.INSTANCE));
            // Rows appear in this fixed order. $dirty & 896 forwards only onBack's bits (128, 256,
            // 512), which sit in the same slot as SettingsList's third parameter. 120 sets the
            // default bits for the fourth through seventh arguments, the ones passed as null or
            // false.
            SettingsListKt.SettingsList(CollectionsKt.listOf(new SettingsItem[]{runtimeItem, filesItem, audioItem, performanceItem, vulkanItem, crashItem, stabilityItem, debugItem}), aura_advanced_mode, onBack, null, false, null, null, $composer, $dirty & 896, 120);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // No argument changed and no force was requested, so the earlier output is kept.
            $composer.skipToGroupEnd();
        }
        // When a restart scope is returned, the lambda registered on it lets Compose rerun this
        // page alone with the same arguments.
        ScopeUpdateScope endRestartGroup = $composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope((innerComposer, changed) -> updateAdvancedSettingsPage(viewModel, diagnosticsController, onBack, onSectionSelected, $changed, (Composer) innerComposer, ((Integer) changed).intValue()));
        }
    }

    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public static final void DebugSettingsPage(@NotNull GameDownloadViewModel viewModel, @NotNull Function0<Unit> onBack, @NotNull Function0<Unit> onOpenUbisoftTrace, @Nullable Composer composer, int $changed) {
        // The slots here are viewModel at 2/4/8, onBack at 16/32 and onOpenUbisoftTrace at
        // 128/256.
        Composer $composer = composer.startRestartGroup(-368007683);
        int $dirty = $changed;
        if (($changed & 6) == 0) {
            $dirty |= (($changed & 8) == 0 ? $composer.changed(viewModel) : $composer.changedInstance(viewModel)) ? 4 : 2;
        }
        if (($changed & 48) == 0) {
            $dirty |= $composer.changedInstance(onBack) ? 32 : 16;
        }
        if (($changed & 384) == 0) {
            $dirty |= $composer.changedInstance(onOpenUbisoftTrace) ? 256 : 128;
        }
        // 147 is the force bit plus the three same bits (2, 16, 128), so 146 means all three
        // arguments were unchanged and skipping is allowed.
        boolean z = ($dirty & 147) != 146;
        if ($composer.shouldExecute(z, $dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-368007683, $dirty, -1, "dev.aura.console.ui.DebugSettingsPage (AdvancedSettingsPage.kt:44)");
            }
            LocalizedStrings strings = AppStringsKt.rememberAppStrings($composer, 0);
            State debugModeEnabled$delegate = FlowExtKt.collectAsStateWithLifecycle(viewModel.getApp().getWineController().getStartupDebugMode(), (LifecycleOwner) null, null, null, $composer, 0, 7);
            String title = strings.getFormattedString(R.string.aura_debug_mode, new Object[0]);
            // switchValue is the current mode as "true" or "false", the same text used as the
            // option row ids below.
            String switchValue = String.valueOf(isDebugModeEnabled(debugModeEnabled$delegate));
            // The option rows are built inside a replace group, so the remembered toggles in the
            // loop keep consistent slot positions.
            $composer.startReplaceGroup(-1468054009);
            List<Boolean> options = CollectionsKt.listOf(new Boolean[]{Boolean.TRUE, Boolean.FALSE});
            // collectionSizeOrDefault presizes the list to the option count, 2; the 10 applies
            // only to iterables whose size is unknown.
            Collection<SettingsItem> destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(options, 10));
            for (Boolean option : options) {
                boolean enabled = option;
                String id = String.valueOf(enabled);
                String label = strings.getFormattedString(enabled ? R.string.aura_on : R.string.aura_off, new Object[0]);
                String description = strings.getFormattedString(enabled ? R.string.aura_debug_mode_description : R.string.aura_debug_mode_off_description, new Object[0]);
                // selected is true only for the row whose value equals the current mode; for
                // example, the TRUE row is selected when debug mode is on.
                Boolean selected = enabled == isDebugModeEnabled(debugModeEnabled$delegate);
                ImageVector developerMode = DeveloperModeKt.getDeveloperMode(Icons.Rounded.INSTANCE);
                // The toggle is rebuilt when viewModel changed, through slot value 4 or bit 8 with
                // a new instance, or when enabled differs from the value stored at this slot. The
                // non-short-circuit | runs changed(enabled) on every pass, which keeps the
                // composer's slot sequence the same each time.
                boolean invalid = (($dirty & 14) == 4 || ($dirty & 8) != 0 && $composer.changedInstance(viewModel)) | $composer.changed(enabled);
                Object toggle = $composer.rememberedValue();
                if (invalid || toggle == Composer.Companion.getEmpty()) {
                    // A click writes the row's value through setDebugModeEnabled; the selection
                    // shown comes back only through the collected debug-mode state.
                    toggle = (Function0<Unit>) () -> setDebugModeEnabled(viewModel, enabled);
                    $composer.updateRememberedValue(toggle);
                }
                // enabled takes its default, true, and selected is used as passed.
                destination.add(new SettingsItem(id, label, description, true, selected, developerMode, (Function0) toggle));
            }
            $composer.endReplaceGroup();
            List<SettingsItem> traceItems;
            // The trace row exists only while debug mode is on, so switching it off drops that
            // entry from the list.
            if (isDebugModeEnabled(debugModeEnabled$delegate)) {
                // enabled and selected take their defaults, true and null.
                traceItems = CollectionsKt.listOf(new SettingsItem("ubisoftTrace", strings.getFormattedString(R.string.aura_trace_title, new Object[0]), strings.getFormattedString(R.string.aura_trace_description, new Object[0]), true, null, BugReportKt.getBugReport(Icons.Rounded.INSTANCE), onOpenUbisoftTrace));
            } else {
                traceItems = CollectionsKt.emptyList();
            }
            // Shifting $dirty left by 3 moves onBack's bits from their slot here (16, 32, 64) into
            // SettingsList's onBack slot (128, 256, 512). 112 marks only the fifth through seventh
            // arguments as defaults, because switchValue is passed explicitly.
            SettingsListKt.SettingsList(CollectionsKt.plus(destination, traceItems), title, onBack, switchValue, false, null, null, $composer, $dirty << 3 & 896, 112);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        ScopeUpdateScope endRestartGroup = $composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope((innerComposer, changed) -> updateDebugSettingsPage(viewModel, onBack, onOpenUbisoftTrace, $changed, (Composer) innerComposer, ((Integer) changed).intValue()));
        }
    }

    /**
     * Adapts onSelected to a Function0 body for row clicks, forwarding kind and returning Unit.
     */
    public static final Unit selectSection(Function1<? super ControllerPageKind, Unit> onSelected, ControllerPageKind kind) {
        onSelected.invoke(kind);
        return Unit.INSTANCE;
    }

    /**
     * Reading State.getValue during composition is what subscribes the page to later changes of
     * that value.
     */
    public static final boolean isStabilityEnabled(State<Boolean> state) {
        return state.getValue();
    }

    public static final boolean isDebugEnabled(State<Boolean> state) {
        return state.getValue();
    }

    public static final VulkanDriverState readWinlatorConfig(State<VulkanDriverState> state) {
        return state.getValue();
    }

    public static final ComponentUpdateState readRuntimeSettings(State<ComponentUpdateState> state) {
        return state.getValue();
    }

    /**
     * The row id is kind.name(), so ids stay distinct while each kind appears once per list.
     */
    public static final SettingsItem settingsItem(Function1<? super ControllerPageKind, Unit> onSelected, ControllerPageKind kind, String title, String description, ImageVector icon) {
        // Every such row is enabled, has no selection state, and its click forwards the captured
        // kind to onSelected.
        return new SettingsItem(kind.name(), title, description, true, null, icon, () -> selectSection(onSelected, kind));
    }

    public static final Unit updateAdvancedSettingsPage(GameDownloadViewModel viewModel, DiagnosticsController diagnosticsController, Function0 onBack, Function1 onSectionSelected, int $changed, Composer composer, int changed) {
        // $changed | 1 sets the force bit so the rerun executes the body, and updateChangedFlags
        // prepares the remaining flags for a restart.
        AdvancedSettingsPage(viewModel, diagnosticsController, onBack, onSectionSelected, composer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
        return Unit.INSTANCE;
    }

    public static final Unit setDebugModeEnabled(GameDownloadViewModel viewModel, boolean enabled) {
        viewModel.getApp().getWineController().setStartupDebugMode(enabled);
        return Unit.INSTANCE;
    }

    public static final boolean isDebugModeEnabled(State<Boolean> state) {
        return state.getValue();
    }

    public static final Unit updateDebugSettingsPage(GameDownloadViewModel viewModel, Function0 onBack, Function0 onOpenUbisoftTrace, int $changed, Composer composer, int changed) {
        // Same restart pattern as updateAdvancedSettingsPage, applied to DebugSettingsPage.
        DebugSettingsPage(viewModel, onBack, onOpenUbisoftTrace, composer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
        return Unit.INSTANCE;
    }
}
