/*
 * Exposes the runtime diagnostics flag as a no-argument Boolean function.
 */
package aura.obfuscated

import com.winlator.core.RuntimeDiagnostics

internal object DiagnosticsEnabledRef : () -> Boolean { override fun invoke() = RuntimeDiagnostics.enabled() }
