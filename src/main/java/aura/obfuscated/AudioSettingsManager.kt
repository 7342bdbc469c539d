/*
 * Keeps the audio backend and latency for the UI, and writes changes into every container.
 * refreshFromContainer reads one container's driver and latency into the state flow, and refresh
 * does this for the first container on the IO dispatcher. applyAudioSettings writes to all
 * containers, saves them, reloads the first one and checks it. One Mutex guards refresh and apply
 * through tryLock, so a call made while the other holds it returns at once and does nothing.
 */
package aura.obfuscated

import android.content.Context
import com.winlator.container.Container
import com.winlator.container.ContainerManager
import com.winlator.core.AudioBackend
import com.winlator.core.KeyValueSet
import com.winlator.core.RuntimeLaunchDiagnostics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class AudioSettingsManager(private val context: Context) {
    private val mutableState = MutableStateFlow(GameAudioState())
    val uiState: StateFlow<GameAudioState> = mutableState.asStateFlow()
    private val mutex = Mutex()

    /**
     * A missing latency defaults to 64, and any value is clamped to 16..200, so a stored 250 shows
     * as 200 and a stored 5 shows as 16.
     */
    fun refreshFromContainer(container: Container) {
        mutableState.value = GameAudioState(
            backend = AudioBackend.fromId(container.getAudioDriver()),
            latencyMillis = KeyValueSet(container.getAudioDriverConfig())
                .getInt("latencyMillis", 64)
                .coerceIn(16, 200)
        )
    }

    suspend fun refresh() = withContext(Dispatchers.IO) {
        // tryLock skips instead of waiting, so a refresh during an apply does nothing, and the
        // apply's own final refreshFromContainer supplies the new state.
        if (!mutex.tryLock()) return@withContext
        try {
            ContainerManager(context).getContainers().firstOrNull()?.let(::refreshFromContainer)
        } finally {
            mutex.unlock()
        }
        Unit
    }

    suspend fun applyAudioSettings(
        backend: AudioBackend? = null,
        latencyMillis: Int? = null
    ) {
        if (!mutex.tryLock()) {
            return
        }
        try {
            // changing is set before the IO work and cleared in finally, so the UI sees it reset
            // on every path, failures included.
            mutableState.value = mutableState.value.copy(changing = true, error = null)
            withContext(Dispatchers.IO) {
                // Container writes happen under the lock shared through SyncLockProvider, and they
                // are refused while RuntimeLaunchDiagnostics reports an active run.
                synchronized(SyncLockProvider.instance.lock) {
                    if (RuntimeLaunchDiagnostics.isActive(context)) {
                        throw IllegalStateException("请先退出正在运行的游戏，再切换音频")
                    }

                    val manager = ContainerManager(context)
                    val containers = manager.getContainers()
                    if (containers.isEmpty()) throw IllegalStateException("运行环境尚未准备完成")

                    containers.forEach { container ->
                        backend?.let { container.setAudioDriver(it.id) }
                        val audioConfig = KeyValueSet(container.getAudioDriverConfig())
                        // A null latency keeps the stored value and writes 64 only when the key is
                        // empty; a given latency is clamped, so 300 is written as 200.
                        if (latencyMillis != null) {
                            audioConfig.put("latencyMillis", latencyMillis.coerceIn(16, 200))
                        } else if (audioConfig["latencyMillis"].isEmpty()) {
                            audioConfig.put("latencyMillis", 64)
                        }
                        container.setAudioDriverConfig(audioConfig.toString())
                        container.saveData()
                    }

                    // Reload from storage to verify the settings were persisted
                    val saved = ContainerManager(context).getContainers().first()
                    backend?.let {
                        if (saved.getAudioDriver() != it.id) {
                            throw IllegalStateException("无法保存音频设置")
                        }
                    }
                    latencyMillis?.let { expectedLatency ->
                        val savedLatency = KeyValueSet(saved.getAudioDriverConfig())
                            .getInt("latencyMillis")
                        // The expected value is clamped the same way as on write, so a request for
                        // 10 passes when 16 was saved.
                        if (savedLatency != expectedLatency.coerceIn(16, 200)) {
                            throw IllegalStateException("无法保存音频设置")
                        }
                    }
                    refreshFromContainer(saved)
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            mutableState.value = mutableState.value.copy(
                error = exception.message ?: "音频设置失败"
            )
        } finally {
            mutableState.value = mutableState.value.copy(changing = false)
            mutex.unlock()
        }
    }
}
