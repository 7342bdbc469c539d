/*
 * Downloads depot manifests and content chunks from a CDN server over OkHttp, turning its async
 * callbacks into suspend calls. Both public methods go through requestBody, which builds the URL,
 * rejects non-success statuses and oversized declared lengths, then hands the body stream to a
 * reader lambda. Manifest bytes are unzipped, deserialized, checked against the requested ids and
 * filename-decrypted on the IO dispatcher. Chunks are read into a buffer sized exactly to the
 * compressed length, and each read's byte count is reported to onProgress.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.steam.cdn.Server
import `in`.dragonbra.javasteam.types.ChunkData
import `in`.dragonbra.javasteam.types.DepotManifest
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class CdnDepotClient(
    client: OkHttpClient,
    private val onProgress: (Int) -> Unit = {},
) {
    private val httpClient: OkHttpClient = CdnHttpUtil.withTimeouts(client)

    suspend fun downloadManifest(
        depotId: Int,
        manifestId: Long,
        version: Long,
        server: Server,
        filenameKey: ByteArray,
        authToken: String?,
    ): DepotManifest {
        // Ids are formatted as unsigned, so a Long of -1 appears in the path as
        // 18446744073709551615 rather than "-1".
        val path = "depot/$depotId/manifest/${manifestId.toULong()}/5/${version.toULong()}"
        val rawManifest = requestBody(server, path, authToken, MANIFEST_MAX_SIZE) { stream ->
            readBodyBytes(stream)
        }

        return withContext(Dispatchers.IO) {
            val manifest = parseManifest(rawManifest)
            // A manifest whose embedded depot or manifest id differs from the one requested is
            // rejected before decryption.
            if (manifest.depotID != depotId || manifest.manifestGID != manifestId) {
                throw DetailedException("MANIFEST_ID")
            }
            // A false return and any thrown exception both surface as MANIFEST_DECRYPT.
            try {
                if (!manifest.decryptFilenames(filenameKey)) {
                    throw DetailedException("MANIFEST_DECRYPT")
                }
            } catch (e: Exception) {
                throw DetailedException("MANIFEST_DECRYPT", e)
            }
            manifest
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    suspend fun downloadChunk(
        depotId: Int,
        chunk: ChunkData,
        server: Server,
        authToken: String?,
    ): ByteArray {
        val chunkId = requireNotNull(chunk.chunkID).toHexString()
        val chunkSize = chunk.compressedLength
        // The compressed length must be from 1 byte to 16 MiB; it also becomes the maxSize that
        // requestBody checks against the declared body length.
        require(chunkSize in 1..16 * 1024 * 1024)
        val destination = ByteArray(chunkSize)
        return requestBody(
            server = server,
            path = "depot/$depotId/chunk/$chunkId",
            authToken = authToken,
            maxSize = chunkSize
        ) { stream ->
            readChunkData(destination, stream)
        }
    }

    private fun readChunkData(destination: ByteArray, stream: InputStream): ByteArray {
        var offset = 0
        while (offset < destination.size) {
            // Each read asks for at most 64 KiB, so a 100 KiB chunk needs at least two reads (64
            // KiB, then 36 KiB). A read of 0 simply loops again.
            val read = stream.read(destination, offset, minOf(destination.size - offset, 64 * 1024))
            if (read < 0) {
                throw DetailedException("CHUNK_LENGTH")
            }
            if (read > 0) {
                onProgress(read)
            }
            offset += read
        }
        // Once the buffer is full, any further byte means the body is longer than the expected
        // length; that byte is counted in progress before failing.
        if (stream.read() != -1) {
            onProgress(1)
            throw DetailedException("RESPONSE_SIZE")
        }
        return destination
    }

    private suspend fun <T> requestBody(
        server: Server,
        path: String,
        authToken: String?,
        maxSize: Int,
        bodyReader: (InputStream) -> T,
    ): T = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url(CdnHttpUtil.buildUrl(server, path, authToken))
            .header("Accept-Encoding", "identity")
            .build()
        val call = httpClient.newCall(request)
        continuation.invokeOnCancellation {
            call.cancel()
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val value = try {
                    // The response is closed when this block ends, so bodyReader must finish
                    // consuming the stream inside it.
                    response.use {
                        if (!it.isSuccessful) {
                            throw CdnHttpException(it.code)
                        }
                        // An unknown length is reported as -1 and passes this check, leaving size
                        // enforcement to the reader.
                        if (it.body.contentLength() > maxSize.toLong()) {
                            throw DetailedException("RESPONSE_SIZE")
                        }
                        bodyReader(it.body.byteStream())
                    }
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                    return
                }
                // Resuming outside the try means an exception thrown by resume is not routed back
                // into resumeWithException.
                continuation.resume(value)
            }
        })
    }

    private fun parseManifest(bytes: ByteArray): DepotManifest {
        return try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                if (zip.nextEntry == null) throw DetailedException("MANIFEST_ZIP")
                DepotManifest.deserialize(CdnHttpUtil.readResponse(zip, MANIFEST_MAX_SIZE))
            }
        } catch (e: Exception) {
            // Every failure here is rewrapped as MANIFEST_PARSE, including the MANIFEST_ZIP case
            // above.
            throw DetailedException("MANIFEST_PARSE", e)
        }
    }

    companion object {
        /**
         * The 64 MiB limit is passed both for the raw manifest download and for the unzipped
         * entry.
         */
        private const val MANIFEST_MAX_SIZE = 64 * 1024 * 1024

        private fun readBodyBytes(stream: InputStream): ByteArray =
            CdnHttpUtil.readResponse(stream, MANIFEST_MAX_SIZE)
    }
}
