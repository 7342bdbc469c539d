/*
 * Queries the Steam store search API for a cleaned game name and turns the reply into an optional
 * artwork match. The OkHttp callback is bridged into a cancellable coroutine, so cancelling the
 * coroutine cancels the call. Network, HTTP-status, size or parsing errors resume the coroutine
 * with an exception.
 */
package aura.obfuscated

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class SteamSearch(private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(12, TimeUnit.SECONDS).build()) {
    suspend fun search(query: String): SteamArtworkMatch? {
        val clean = NameCleaner.cleanName(query)
        // Names that normalize to nothing skip the request entirely and yield null.
        if (ExecutableFinder.normalizeName(clean).isBlank()) return null
        // The search term is capped at 200 characters, and the language and country are fixed.
        val url = "https://store.steampowered.com/api/storesearch/".toHttpUrl().newBuilder().addQueryParameter("term", clean.take(200)).addQueryParameter("l", "english").addQueryParameter("cc", "us").build()
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(Request.Builder().url(url).build())
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { continuation.resumeWithException(e) }
                override fun onResponse(call: Call, response: Response) { try {
                    // use closes the response on every path, including failed checks.
                    val match = response.use {
                        check(response.isSuccessful) { "Steam search HTTP ${response.code}" }
                        // Read one byte past the limit to detect oversized responses
                        val body = response.body!!.byteStream().readNBytes(512 * 1024 + 1)
                        // A body of exactly 524,288 bytes passes, while reading 524,289 bytes
                        // fails.
                        check(body.size <= 512 * 1024) { "Steam search response too large" }
                        parseMatchingApp(body.decodeToString(), clean)
                    }
                    continuation.resume(match)
                } catch (e: Exception) { continuation.resumeWithException(e) } }
            })
        }
    }
}
