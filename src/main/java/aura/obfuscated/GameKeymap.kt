/*
 * Pairs a binding load status with the loaded bindings, keyed by BindingKey.
 */
package aura.obfuscated

import com.winlator.inputcontrols.Binding

data class GameKeymap(
    val status: BindingLoadState,
    val bindings: Map<BindingKey, Binding> = emptyMap()
)
