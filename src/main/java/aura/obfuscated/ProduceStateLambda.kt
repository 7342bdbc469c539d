/*
 * Fills gameSizeBytes in a produceState value with the game's downloaded byte count, read on the
 * IO dispatcher, then marks the size as no longer loading.
 */
package aura.obfuscated

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProduceStateLambda(
    private val forceFetch: Boolean,
    private val game: GameItem,
    private val state: ProduceStateScope<LibraryDetailInfo>,
    private val app: AppViewModel,
) {
    suspend fun invokeWithScope(scope: CoroutineScope) {
        // Bytes are read only when forceFetch is set or the id is invalid; otherwise the size is
        // null.
        val bytes = if (!forceFetch && !game.isInvalidId) {
            null
        } else {
            runSuspendOrNull {
                withContext(Dispatchers.IO) {
                    app.app.downloadManager.getDownloadedBytes(game.id)
                }
            }
        }
        state.value = state.value.copy(gameSizeBytes = bytes, sizeLoading = false)
    }
}
