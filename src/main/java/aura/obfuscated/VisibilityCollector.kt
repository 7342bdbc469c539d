/*
 * Passes every Boolean collected from a flow to diagnostics.setForeground, making one call per
 * emitted value.
 */
package aura.obfuscated

import kotlinx.coroutines.flow.FlowCollector

/** 将收到的可见性值转发给 [LoginDiagnostics] 的 visibility。 */
class VisibilityCollector(
    private val diagnostics: LoginDiagnostics,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = diagnostics.setForeground(value)
}
