/*
 * Receives slot changes as mask and action, and presses or releases of a Binding.
 */
package aura.obfuscated;

import com.winlator.inputcontrols.Binding;

import org.jetbrains.annotations.NotNull;

public interface InputBindingListener {

    void onSlotChanged(int mask, int action);

    void onBindingChanged(@NotNull Binding binding, boolean pressed);
}
