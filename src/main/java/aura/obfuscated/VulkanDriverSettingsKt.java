/*
 * Builds the Vulkan driver settings page in Compose. VulkanDriverSettingsPage collects the driver
 * state and the component update state from the view model's app. It turns every GpuDriver entry
 * into a settings row and hands VulkanDriverSettingsNotes to the list as content for the status
 * notes. describeDriver produces each driver's label, adding the installed component version for
 * Qualcomm. Clicking an enabled row calls selectDriver, which asks the view model to switch
 * drivers; the new state then flows back and recomposes the page.
 */
package aura.obfuscated;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardKt;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.compose.FlowExtKt;

import dev.aura.console.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VulkanDriverSettingsKt {
    /**
     * Only QUALCOMM gets a version in its label, read from the installed component's offer; every
     * other driver shows its localized title.
     */
    @NotNull
    public static final String describeDriver(@NotNull GpuDriver driver, @NotNull ComponentUpdateState configState, @NotNull LocalizedStrings strings) {
        if (driver == GpuDriver.QUALCOMM) {
            ComponentKind kind = ComponentKind.QUALCOMM;
            InstalledComponent installed;
            ComponentOffer release;
            String version;
            // Fall back to the kind's default version when nothing is installed
            if ((installed = configState.getSnapshot().getInstalled().get(kind)) == null
                    || (release = installed.getOffer()) == null
                    || (version = release.getVersion()) == null) {
                version = kind.getDefaultVersion();
            }
            return strings.getFormattedString(R.string.aura_qualcomm_adreno_v, new Object[]{version});
        }
        return strings.localize(driver.getTitle());
    }

    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public static final void VulkanDriverSettingsPage(@NotNull GameDownloadViewModel viewModel, @NotNull Function0<Unit> onBack, @Nullable Composer composer, int changed) {
        // The restart group lets Compose re-run just this function; endRestartGroup below
        // registers recomposeVulkanDriverSettingsPage for that.
        Composer composer2 = composer.startRestartGroup(1354373843);
        int dirty;
        // Builds change bits for each parameter unless the caller already supplied them: viewModel
        // gets 4 when its instance changed, else 2, and onBack gets 32 or 16.
        if ((changed & 6) == 0) {
            dirty = changed | (composer2.changedInstance(viewModel) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer2.changedInstance(onBack) ? 32 : 16;
        }
        // The first argument is false only when both parameters are reported unchanged and bit 0
        // is clear. Dirty 18 masks to 18 and may skip; viewModel unchanged plus onBack changed
        // gives 34, which masks to 2 and runs.
        if (composer2.shouldExecute((dirty & 0x13) != 18, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1354373843, dirty, -1, "dev.aura.console.ui.VulkanDriverSettingsPage (VulkanDriverSettings.kt:17)");
            }
            LocalizedStrings strings = AppStringsKt.rememberAppStrings(composer2, 0);
            // Both flows are collected as Compose state, so each new value recomposes the page.
            State driverState = FlowExtKt.collectAsStateWithLifecycle(viewModel.getApp().getWineController().getContainerHelper().getState(), (LifecycleOwner) null, null, null, composer2, 0, 7);
            State componentState = FlowExtKt.collectAsStateWithLifecycle(viewModel.getApp().getComponentUpdater().getState(), (LifecycleOwner) null, null, null, composer2, 0, 7);
            GpuDriver selectedDriver = readDriverState(driverState).getSelectedValue();
            // With no selected driver, the header shows the custom configuration text instead of a
            // driver label.
            String currentDriver = selectedDriver != null ? describeDriver(selectedDriver, readComponentState(componentState), strings) : strings.getFormattedString(R.string.aura_custom_winlator_configuration, new Object[0]);
            String title = strings.getFormattedString(R.string.aura_vulkan_driver, new Object[0]);
            GpuDriver selectedDriver2 = readDriverState(driverState).getSelectedValue();
            String selected = selectedDriver2 != null ? selectedDriver2.getId() : null;
            // The replace group wraps the loop, so the click lambdas remembered for each row stay
            // together in the slot table.
            composer2.startReplaceGroup(178190713);
            EnumEntries<GpuDriver> entries = GpuDriver.getEntries();
            List<SettingsItem> items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
            for (GpuDriver driver : entries) {
                // A non-null reason means the driver does not fit the detected Adreno model or
                // page size; it replaces the description as the summary and disables the row.
                String blockedReason = driver.incompatibilityReason(readDriverState(driverState).getAdrenoModelValue(), readDriverState(driverState).getPageSizeValue());
                String rowId = driver.getId();
                String displayTitle = describeDriver(driver, readComponentState(componentState), strings);
                String displaySummary = strings.localize(blockedReason == null ? driver.getDescription() : blockedReason);
                // Every row is also disabled while a driver change is in progress.
                boolean rowEnabled = !readDriverState(driverState).isChangingValue() && blockedReason == null;
                Boolean rowSelected = Boolean.valueOf(readDriverState(driverState).getSelectedValue() == driver);
                // The click lambda is rebuilt only on first composition or when the view model
                // instance or the driver's ordinal changed; otherwise the remembered one is
                // reused.
                boolean invalid = composer2.changedInstance(viewModel) | composer2.changed(driver.ordinal());
                Object onClick = composer2.rememberedValue();
                if (invalid || onClick == Composer.Companion.getEmpty()) {
                    onClick = (Function0<Unit>) () -> selectDriver(viewModel, driver);
                    composer2.updateRememberedValue(onClick);
                }
                items.add(new SettingsItem(rowId, displayTitle, displaySummary, rowEnabled, rowSelected, ArrowForwardKt.getArrowForward(Icons.AutoMirrored.Rounded.INSTANCE), (Function0) onClick));
            }
            composer2.endReplaceGroup();
            // Shifting dirty left by 3 moves onBack's change bits into the slot of SettingsList's
            // third parameter, where onBack is passed.
            SettingsListKt.SettingsList(items, title, onBack, selected, false, (Function4) null,
                    (Function3) ComposableLambdaKt.rememberComposableLambda(-51151657, true,
                            (Function3<ColumnScope, Composer, Integer, Unit>) (scope, contentComposer, contentChanged) ->
                                    VulkanDriverSettingsNotes(strings, currentDriver, driverState, componentState, scope, contentComposer, contentChanged),
                            composer2, 54),
                    composer2, dirty << 3 & 0x380 | 0x180000, 48);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer2.skipToGroupEnd();
        }
        ScopeUpdateScope endRestartGroup = composer2.endRestartGroup();
        if (endRestartGroup != null) {
            // Stores how to restart: a later recomposition calls the page again with the same
            // arguments and the original flags.
            endRestartGroup.updateScope((restartComposer, force) -> recomposeVulkanDriverSettingsPage(viewModel, onBack, changed, restartComposer, force));
        }
    }

    public static final Unit selectDriver(GameDownloadViewModel viewModel, GpuDriver driver) {
        viewModel.setVulkanDriver(driver);
        return Unit.INSTANCE;
    }

    /**
     * Reads the current value at each call, so every use during a composition sees the latest
     * state.
     */
    public static final VulkanDriverState readDriverState(State<VulkanDriverState> state) {
        return state.getValue();
    }

    public static final ComponentUpdateState readComponentState(State<ComponentUpdateState> state) {
        return state.getValue();
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public static final Unit VulkanDriverSettingsNotes(LocalizedStrings strings, String currentDriver, State driverState, State componentState, ColumnScope scope, Composer composer, int changed) {
        // Changed 16 with bit 0 clear makes the first argument false, letting the content skip;
        // other values of those two bits run it.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-51151657, changed, -1, "dev.aura.console.ui.VulkanDriverSettingsPage.<anonymous> (VulkanDriverSettings.kt:31)");
            }
            String renderer = readDriverState(driverState).getRendererValue();
            // A blank renderer string is replaced by the could-not-be-identified text before it
            // goes into the selected note.
            if (StringsKt.isBlank(renderer)) {
                renderer = strings.getFormattedString(R.string.aura_gpu_model_could_not_be_identified, new Object[0]);
            }
            SettingsListKt.SettingsNote(strings.getFormattedString(R.string.aura_selected, renderer, currentDriver), false, composer, 0, 2);
            SettingsListKt.SettingsNote(strings.getFormattedString(R.string.aura_switch_after_exiting_the_game_applies_next, new Object[0]), false, composer, 0, 2);
            composer.startReplaceGroup(-1912090221);
            for (GpuDriver driver : GpuDriver.getEntries()) {
                String blockedReason = driver.incompatibilityReason(readDriverState(driverState).getAdrenoModelValue(), readDriverState(driverState).getPageSizeValue());
                // Compatible drivers still open and close their own empty group, so each driver
                // gets one group and the distinct keys tell Compose which branch ran.
                if (blockedReason == null) {
                    composer.startReplaceGroup(-1081985150);
                    composer.endReplaceGroup();
                    continue;
                }
                composer.startReplaceGroup(-1081985149);
                // Each blocked driver gets a note joining its label and its localized reason with
                // a middle dot.
                SettingsListKt.SettingsNote(describeDriver(driver, readComponentState(componentState), strings) + " · " + strings.localize(blockedReason), false, composer, 0, 2);
                composer.endReplaceGroup();
            }
            composer.endReplaceGroup();
            if (readDriverState(driverState).isChangingValue()) {
                composer.startReplaceGroup(-1912082423);
                SettingsListKt.SettingsNote(strings.getFormattedString(R.string.aura_preparing_driver, new Object[0]), false, composer, 0, 2);
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(855035083);
                composer.endReplaceGroup();
            }
            String errorRes = readDriverState(driverState).getErrorValue();
            if (errorRes == null) {
                composer.startReplaceGroup(855058518);
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(855058519);
                // Only the error note passes true as the second argument; its message is a key
                // localized the same way as the reasons.
                SettingsListKt.SettingsNote(strings.localize(errorRes), true, composer, 48, 0);
                composer.endReplaceGroup();
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static final Unit recomposeVulkanDriverSettingsPage(GameDownloadViewModel viewModel, Function0<Unit> onBack, int changed, Composer composer, int force) {
        // ORing in bit 0, which the page passes to shouldExecute as its forced-run flag, makes a
        // restart run the body instead of skipping it.
        VulkanDriverSettingsPage(viewModel, onBack, composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
        return Unit.INSTANCE;
    }
}
