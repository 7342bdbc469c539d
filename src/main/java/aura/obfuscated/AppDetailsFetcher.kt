/*
 * Fetches one app's Steam store details in one of two languages and keeps results in an in-memory
 * cache. fetchDetails checks the shared LRU cache first. On a miss it suspends while OkHttp runs
 * the request asynchronously, DetailsCallback turns the response or failure into the coroutine's
 * result, and that result is then cached.
 */
package aura.obfuscated

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class AppDetailsFetcher {
    private val client = OkHttpClient.Builder()
        .callTimeout(15L, TimeUnit.SECONDS)
        .build()
    private val detailsCache = DetailsCache()

    suspend fun fetchDetails(appId: Int, useEnglish: Boolean): SteamStoreDetails {
        // Zero or negative ids throw IllegalArgumentException before the cache or network is
        // touched.
        require(appId > 0)
        val language = if (useEnglish) "english" else "schinese"
        // The language is part of the key, so app 440 fetched in both languages takes two entries,
        // "440:english" and "440:schinese".
        val cacheKey = "$appId:$language"
        // Reads are locked too, because get on an access-ordered map reorders its entries.
        synchronized(detailsCache) { detailsCache[cacheKey] }?.let { return it }

        val details = suspendCancellableCoroutine<SteamStoreDetails> { continuation ->
            val call = client.newCall(
                Request.Builder()
                    .url("https://store.steampowered.com/api/appdetails?appids=$appId&l=$language")
                    .build(),
            )
            // Cancelling the waiting coroutine aborts the HTTP call instead of leaving it running.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(DetailsCallback(continuation, appId))
        }
        synchronized(detailsCache) { detailsCache.put(cacheKey, details) }
        return details
    }

    // Access-ordered map that drops the least recently used entry beyond 64 entries.
    private class DetailsCache : LinkedHashMap<String, SteamStoreDetails>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SteamStoreDetails>?): Boolean =
            size > 64
    }

    private class DetailsCallback(
        private val continuation: CancellableContinuation<SteamStoreDetails>,
        private val appId: Int,
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        /**
         * A non-2xx status, an oversized body and parse errors all reach the caller as exceptions,
         * and use closes the response before the coroutine resumes.
         */
        override fun onResponse(call: Call, response: Response) {
            try {
                val details = response.use { value ->
                    check(value.isSuccessful) { "Store HTTP ${value.code}" }
                    // Reads one byte past the limit so an oversized body can be detected.
                    val body = value.body.byteStream().readNBytes(2_097_152 + 1)
                    check(body.size <= 2_097_152) { "Store response too large" }
                    parseStoreDetails(body.decodeToString(), appId)
                }
                continuation.resume(details)
            } catch (error: Exception) {
                continuation.resumeWithException(error)
            }
        }
    }
}
