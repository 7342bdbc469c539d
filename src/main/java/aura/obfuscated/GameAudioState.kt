/*
 * Audio settings state: backend, latency in milliseconds, a changing flag and an error.
 */
package aura.obfuscated

import com.winlator.core.AudioBackend

data class GameAudioState(
    val backend: AudioBackend = AudioBackend.DIRECT_AUDIO,
    val latencyMillis: Int = 64,
    val changing: Boolean = false,
    val error: String? = null,
)
