package aura.obfuscated

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the snapshot's automatic flag of each update state. */
class BooleanMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ComponentUpdateState> {
    override suspend fun emit(value: ComponentUpdateState) {
        // Emits one boolean per state in order, with repeated values passed through unfiltered.
        collector.emit(value.snapshot.automatic)
    }
}
