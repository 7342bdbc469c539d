/*
 * Loads four runtime tuning values from private SharedPreferences into a StateFlow, writes changes
 * back, and copies the current values into a launch Intent. Both loading and saving pass the
 * values through RuntimeTuning.normalized, so the flow only holds normalized options. saveOptions
 * updates the preferences before the flow, and applyToIntent reads the flow's current value, so it
 * reflects the last save.
 */
package aura.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.compose.runtime.internal.StabilityInferred;

import com.winlator.core.RuntimeTuning;
import com.winlator.core.RuntimeTuningOptions;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;

/** 持久化运行时调优选项，并把它写入启动 Intent 的 extras。 */
@StabilityInferred(parameters = 0)
public final class RuntimeTuningStore {
    public final SharedPreferences preferences;
    @NotNull
    public final MutableStateFlow<RuntimeTuningOptions> mutableOptions;
    @NotNull
    public final StateFlow<RuntimeTuningOptions> options;

    public RuntimeTuningStore(@NotNull Context context) {
        preferences = context.getSharedPreferences("aura_runtime_performance", Context.MODE_PRIVATE);
        // Keys that are missing default to false and 0 before normalization.
        mutableOptions = StateFlowKt.MutableStateFlow(
                RuntimeTuning.INSTANCE.normalized(
                        new RuntimeTuningOptions(
                                preferences.getBoolean("codeCache", false),
                                preferences.getInt("compilerThreads", 0),
                                preferences.getBoolean("translationStats", false),
                                preferences.getBoolean("detailedLogs", false))));
        // A read-only view for observers. Only saveOptions writes mutableOptions.
        this.options = FlowKt.asStateFlow(mutableOptions);
    }

    @NotNull
    public final StateFlow<RuntimeTuningOptions> getOptions() {
        return options;
    }

    public final void saveOptions(@NotNull RuntimeTuningOptions value) {
        RuntimeTuningOptions normalized = RuntimeTuning.INSTANCE.normalized(value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("codeCache", normalized.getCodeCache());
        editor.putInt("compilerThreads", normalized.getCompilerThreads());
        editor.putBoolean("translationStats", normalized.getTranslationStats());
        editor.putBoolean("detailedLogs", normalized.getDetailedLogs());
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values, and the flow gets them on the next line.
        editor.apply();
        mutableOptions.setValue(normalized);
    }

    public final void applyToIntent(@NotNull Intent intent) {
        RuntimeTuningOptions value = this.options.getValue();
        // The extra keys differ from the preference keys. For example, compilerThreads is sent as
        // aura_shader_threads and translationStats as aura_fex_statistics.
        intent.putExtra("aura_fex_code_cache", value.getCodeCache())
                .putExtra("aura_shader_threads", value.getCompilerThreads())
                .putExtra("aura_fex_statistics", value.getTranslationStats())
                .putExtra("aura_detailed_guest_logs", value.getDetailedLogs());
    }
}
