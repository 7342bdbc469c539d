/*
 * Reports the current screen stage to AppCrashDiagnostics as a label, reading stage when
 * runInScope runs rather than when the updater is built.
 */
package aura.obfuscated

import androidx.compose.runtime.MutableState
import com.winlator.core.AppCrashDiagnostics
import dev.aura.console.R
import kotlinx.coroutines.CoroutineScope

internal class CrashStageUpdater(
    private val strings: AuraStrings,
    private val stage: MutableState<Int>,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        AppCrashDiagnostics.stage(
            when (stage.value) {
                0 -> "Launcher"
                4 -> strings.get(R.string.aura_messages)
                5 -> strings.get(R.string.aura_steam_library)
                else -> strings.get(R.string.aura_settings)
            },
        )
    }
}
