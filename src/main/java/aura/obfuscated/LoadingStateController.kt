/*
 * Exposes a loading flag that turns on for five seconds after the app ids gain new members and a
 * ready runtime triggers the armed reset. setAppIds arms or clears the reset. scheduleReset,
 * directly or through reload, uses up one arming.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoadingStateController(private val scope: CoroutineScope) {
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private var appIds = emptySet<Int>()
    private var pendingReset = false
    private var job: Job? = null

    fun setAppIds(ids: Set<Int>) {
        val previous = appIds
        if (ids == previous) {
            return
        }
        // True when ids is a subset of the old set. For example, {1,2} to {1} changes nothing
        // else, while {1} to {1,3} cancels the timer, clears loading and arms a reset.
        val existingOnly = (ids - previous).isEmpty()
        appIds = ids.toSet()
        if (appIds.isEmpty() || !existingOnly) {
            job?.cancel()
            job = null
            _loading.value = false
            pendingReset = appIds.isNotEmpty()
        }
    }

    fun scheduleReset() {
        if (!pendingReset || appIds.isEmpty()) {
            return
        }
        // Disarmed before launching, so repeated calls start one timer per arming.
        pendingReset = false
        _loading.value = true
        job = scope.launch {
            delay(5000L)
            _loading.value = false
            job = null
        }
    }

    // A runtime that has become ready lets an armed reset run.
    fun reload(runtime: RuntimeState) {
        if (runtime.ready) scheduleReset()
    }
}
