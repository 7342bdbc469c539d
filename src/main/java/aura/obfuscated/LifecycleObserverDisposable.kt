/*
 * Cleanup returned from a Compose DisposableEffect: it detaches a lifecycle observer and may play
 * an audio clip when the effect leaves composition.
 */
package aura.obfuscated

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dev.aura.console.runtime.AudioPlayer

internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val flagState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops it from receiving lifecycle events after disposal.
        owner.lifecycle.removeObserver(observer)
        // Both states are read at disposal time, so the clip played is whatever name nameState
        // holds then, and it plays only while flagState is false.
        if (!flagState.value) {
            AudioPlayer.getInstance().playAudio(nameState.value)
        }
    }
}
