/*
 * Picks a wallpaper image for a WallpaperKey and remembers the chosen URL per app id in
 * SharedPreferences. resolveImage tries, in order, a reusable previous result, the saved URL, the
 * key's own URL, and then a few provider candidates. Each attempt goes through loadCandidate,
 * which shares one set of tried URLs per call. Every returned result passes through placeholder,
 * which saves the choice and adds a backdrop color.
 */
package aura.obfuscated

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import coil3.Image
import coil3.ImageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.size.Precision
import coil3.size.Scale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

// Default source of candidate wallpaper URLs for an app; one fetcher is shared by all calls.
private fun detailsCandidates(fetcher: AppDetailsFetcher): suspend (Int) -> List<String> =
  { index -> fetcher.fetchDetails(index, true).wallpapers }

/**
 * The candidate provider can be replaced, for example with a fixed list.
 */
class WallpaperChoiceCache(
  private val context: Context,
  private val imageLoader: ImageLoader,
  private val candidateProvider: suspend (Int) -> List<String> = detailsCandidates(AppDetailsFetcher()),
) {
  private val prefs: SharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

  suspend fun resolveImage(
    key: WallpaperKey,
    cachePolicy: CachePolicy = CachePolicy.ENABLED,
    previous: PendingResult? = null,
  ): PendingResult? {
    val triedCandidates = linkedSetOf<String>()
    // A previous result is reused only if it has the same key, a non-blank URL, and a size that
    // calculateScaleFactor accepts.
    when {
      previous?.key == key && previous.url.isNotBlank() &&
        ImageColors.calculateScaleFactor(key.size, previous.image.width, previous.image.height) != null ->
        return previous.placeholder(key)
    }
    prefs.getString(key.steamAppId.toString(), null)?.let { saved ->
      loadCandidate(triedCandidates, key, cachePolicy, saved)?.let { return it.placeholder(key) }
    }
    val mainUrl = key.toCommandLine()
    loadCandidate(triedCandidates, key, cachePolicy, mainUrl)?.let { return it.placeholder(key) }

    var best: PendingResult? = null
    // The 12-second limit covers the provider call and all candidate loads; on timeout, the best
    // result found so far is still used.
    withTimeoutOrNull(12_000L) {
      val candidates = try {
        withTimeoutOrNull(8_000L) { candidateProvider(key.steamAppId) }.orEmpty()
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        emptyList()
      }
      // Because loadCandidate stops after 4 URLs in total, trying the saved URL and the main URL
      // leaves room for only 2 of these 3 candidates.
      candidates
        .distinct()
        .filterNot { it == mainUrl }
        .take(3)
        .forEach { url ->
          best = keepLargestResult(key, best, loadCandidate(triedCandidates, key, cachePolicy, url))
        }
    }
    // This rethrows if the caller was cancelled, since withTimeoutOrNull may have ended the work
    // early.
    currentCoroutineContext().ensureActive()
    return best?.placeholder(key)
  }

  fun saveChoice(appId: Int, url: String) {
    // Locking on prefs keeps the read, the trimming and the write together when several threads
    // call this.
    synchronized(prefs) {
      val key = appId.toString()
      val saved = prefs.getString(key, null)
      if (saved != url) {
        val overflow = prefs.all.keys
          .filterNot { it == key }
        // Drop the oldest other entries so at most maxEntries choices are kept.
        prefs.edit {
          // With 512 other keys, one is removed before the put, which leaves 512 entries.
          overflow.take((overflow.size - (maxEntries - 1)).coerceAtLeast(0)).forEach { remove(it) }
          putString(key, url)
        }
      }
    }
  }

  private suspend fun loadCandidate(
    triedCandidates: MutableSet<String>,
    key: WallpaperKey,
    cachePolicy: CachePolicy,
    url: String,
  ): PendingResult? {
    // Blank URLs, repeated URLs and any attempt after 4 tried URLs return null without loading.
    if (url.isBlank() || triedCandidates.size >= 4 || !triedCandidates.add(url)) return null
    val result = try {
      withTimeoutOrNull(8_000L) {
        val request = buildRequest(key, url, cachePolicy)
        // Try the caches first, then fall back to a request that may use the network.
        val skippedUnexpectedDiskPaint = imageLoader.execute(
          request.newBuilder().networkCachePolicy(CachePolicy.DISABLED).build(),
        ) as? SuccessResult
        skippedUnexpectedDiskPaint ?: imageLoader.execute(request)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      null
    }
    // Timeouts and errors turn into null above, but cancellation of the caller still stops the
    // load here.
    currentCoroutineContext().ensureActive()
    val image = result?.successImage() ?: return null
    // Images whose size calculateScaleFactor rejects are discarded, so later !! calls on that
    // factor hold.
    ImageColors.calculateScaleFactor(key.size, image.width, image.height) ?: return null
    return PendingResult(key = key, image = image, url = url)
  }

  /**
   * The memory cache key depends on both the key and the URL, so different URLs for one key do not
   * overwrite each other.
   */
  fun buildRequest(
    key: WallpaperKey,
    url: String,
    cachePolicy: CachePolicy,
  ): ImageRequest =
    ImageRequest.Builder(context)
      .data(url)
      .size(key.size.width, key.size.height)
      .scale(Scale.FIT)
      .precision(Precision.INEXACT)
      .allowHardware(false)
      .memoryCacheKey(key.cacheKey(url))
      .memoryCachePolicy(cachePolicy)
      .build()

  private fun keepLargestResult(
    key: WallpaperKey,
    current: PendingResult?,
    candidate: PendingResult?,
  ): PendingResult? {
    if (candidate == null) return current
    val candidateFit = ImageColors.calculateScaleFactor(
      key.size,
      candidate.image.width,
      candidate.image.height,
    )!!
    val currentFit = current?.let {
      ImageColors.calculateScaleFactor(key.size, it.image.width, it.image.height)!!
    } ?: -1.0
    // A candidate must beat the current fit by more than 0.02, so 0.51 does not replace 0.50 but
    // 0.53 does. With no current result, the fit is -1.0, so any candidate is taken.
    return candidate.takeIf { candidateFit > currentFit + 0.02 } ?: current
  }

  /**
   * Each returned result is saved as the app's choice and marked complete.
   */
  private fun PendingResult.placeholder(key: WallpaperKey): PendingResult {
    saveChoice(key.steamAppId, url)
    return withDominantColor().copy(selectionComplete = true)
  }

  private fun PendingResult.withDominantColor(): PendingResult =
    copy(backdropColor = ImageColors.dominantColor(image))

  private fun ImageResult.successImage(): Image? = (this as? SuccessResult)?.image

  private companion object {
    const val preferencesName = "aura_wallpaper_choices_v1"
    const val maxEntries = 512
  }
}
