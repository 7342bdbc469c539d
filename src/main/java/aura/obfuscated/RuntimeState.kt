/*
 * Immutable snapshot of progress, stage text, readiness and optional error and diagnostic details.
 */
package aura.obfuscated

data class RuntimeState (
    val progress: Float = 0f,
    val stage: String = "唤醒你的游戏世界",
    val ready: Boolean = false,
    val error: String? = null,
    val diagnostic: String? = null,
)
