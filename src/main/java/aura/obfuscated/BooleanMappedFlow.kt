package aura.obfuscated

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a flow of update states to their automatic flag. */
class BooleanMappedFlow(
    private val source: Flow<ComponentUpdateState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects the source anew, wrapping the downstream collector in a fresh
        // mapper.
        source.collect(BooleanMapCollector(collector))
    }
}
