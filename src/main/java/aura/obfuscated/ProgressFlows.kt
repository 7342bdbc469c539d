/*
 * Polls download progress once per second and emits copies with a measured speed and a
 * remaining-time estimate, skipping emissions equal to the previous one.
 */
package aura.obfuscated

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

fun progressFlow(
    state: StateFlow<DownloadProgress>,
    throughput: ThroughputMeter,
    clock: () -> Long = { System.nanoTime() / 1_000_000L }
): Flow<DownloadProgress> = flow {
    val speedEstimator = SpeedEstimator(clock)
    // Primes the estimator with the starting state before the first tick, and the result is
    // discarded.
    speedEstimator.estimateRemaining(state.value)
    while (true) {
        delay(1_000L)
        val snapshot = state.value
        val measuredSpeed = throughput.takeRate()
        emit(
            snapshot.copy(
                bytesPerSecond = measuredSpeed.takeIf { snapshot.stage == "正在下载" },
                remainingSeconds = speedEstimator.estimateRemaining(snapshot)
            )
        )
    }
}.distinctUntilChanged()
