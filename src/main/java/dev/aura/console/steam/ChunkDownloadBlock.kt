/*
 * Fetches one depot chunk through serverDownloader.downloadWithTimeout, which supplies the server
 * and auth token, and then decodes it into the caller's chunkBytes using the shared buffer as the
 * decryption key. A decode succeeds only when it fills chunkBytes exactly.
 */
package dev.aura.console.steam

import aura.obfuscated.CdnDepotClient
import aura.obfuscated.DetailedException
import aura.obfuscated.ServerDownloader
import aura.obfuscated.SteamDepotPlan
import aura.obfuscated.decodeChunk
import `in`.dragonbra.javasteam.types.ChunkData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class ChunkDownloadBlock(
    private val serverDownloader: ServerDownloader,
    private val plan: SteamDepotPlan,
    private val depotClient: CdnDepotClient,
    private val scope: CoroutineScope,
    private val buffer: ByteArray,
) {
    suspend operator fun invoke(chunkData: ChunkData, chunkBytes: ByteArray) {
        serverDownloader.downloadWithTimeout(
            depotId = plan.id,
            vHostname = "CHUNK",
            nodeIndex = chunkData.compressedLength,
        ) { server, authToken ->
            val processedChunkData =
                depotClient.downloadChunk(
                    depotId = plan.id,
                    chunk = chunkData,
                    server = server,
                    authToken = authToken,
                )
            // Stops here if the scope was cancelled while the download ran, so no decoding work is
            // done after cancellation.
            scope.ensureActive()
            try {
                val decodedBytes =
                    decodeChunk(
                        chunk = chunkData,
                        input = processedChunkData,
                        output = chunkBytes,
                        decryptionKey = buffer,
                    )
                // For example, a 1024-byte chunkBytes with 1000 decoded bytes throws CHUNK_LENGTH.
                if (decodedBytes != chunkBytes.size) {
                    throw DetailedException("CHUNK_LENGTH")
                }
            } catch (e: Exception) {
                // Any exception from this block is rethrown as CHUNK_DECODE, with the original
                // kept as the cause.
                throw DetailedException("CHUNK_DECODE", e)
            }
        }
    }
}
