/*
 * Polls a SurfaceView through the main-looper handler. Each poll copies the view into a 32×18
 * bitmap with PixelCopy and feeds the pixels to a PictureDebouncer until it accepts a frame.
 * Polling starts only after both arm and setAttached(true), and schedule keeps a single poll
 * pending. Each copy result either reschedules or ends the probe through fail. A generation
 * counter and a frame token discard results that arrive after a detach or a change of frame
 * source.
 */
package aura.obfuscated

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.SurfaceView

internal class StartupFrameProbe(
    private val surfaceProvider: () -> SurfaceView?,
    private val timeProvider: () -> Long? = { 0L },
    predicate: (IntArray) -> Boolean = PictureDebouncer.PictureChecker::hasPicture,
    private val failOnUnavailable: Boolean = true,
    private val reporter: (String) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val gate = PictureDebouncer(predicate)
    private var lastFrameToken: Long? = null
    // Receives the downsampled frame, 32 pixels per row by 18 rows, matching the bitmap size.
    private val pixels = IntArray(32 * 18)
    private var bitmap: Bitmap? = null
    private var armed = false
    private var attached = false
    private var stopped = false
    private var capturing = false
    private var unavailableStreak = 0
    // Incremented on every attach change, so copies requested before the change are ignored.
    private var generation = 0

    fun arm() {
        if (!stopped) {
            armed = true
            schedule(0)
        }
    }

    fun schedule(delay: Long = 250) {
        // Removing the callback first keeps at most one poll pending, and nothing is posted while
        // a copy is in flight.
        handler.removeCallbacks(pollRunnable)
        if (armed && attached && !stopped && !capturing) handler.postDelayed(pollRunnable, delay)
    }

    fun setAttached(value: Boolean) {
        if (attached == value) return
        attached = value
        generation++
        gate.reset()
        handler.removeCallbacks(pollRunnable)
        if (value) schedule(0)
    }

    fun shutdown() {
        stopped = true
        handler.removeCallbacks(pollRunnable)
        if (!capturing) releaseBitmap()
    }

    fun captureFrame() {
        if (!attached || stopped || capturing) return
        val frameToken = timeProvider()
        // A changed or missing frame token resets the debouncer, so frames from before a token
        // change never count toward acceptance.
        if (frameToken != lastFrameToken || frameToken == null) gate.reset()
        lastFrameToken = frameToken
        if (frameToken == null) return schedule()
        val view = surfaceProvider()
        if (view == null || !view.holder.surface.isValid || view.width == 0 || view.height == 0) return schedule()
        // The bitmap is created lazily and reused across captures until it is released.
        val target = bitmap ?: Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).also { bitmap = it }
        val capturedGeneration = generation
        capturing = true
        try {
            // The copy result is delivered on the main handler.
            PixelCopy.request(
                view,
                target,
                PixelCopy.OnPixelCopyFinishedListener { result ->
                    capturing = false
                    if (stopped) return@OnPixelCopyFinishedListener releaseBitmap()
                    // A detach or reattach since the request makes this result stale.
                    if (!attached || capturedGeneration != generation) return@OnPixelCopyFinishedListener schedule()
                    if (frameToken != timeProvider()) {
                        gate.reset()
                        return@OnPixelCopyFinishedListener schedule()
                    }
                    when (result) {
                        PixelCopy.SUCCESS -> {
                            unavailableStreak = 0
                            target.getPixels(pixels, 0, 32, 0, 0, 32, 18)
                            // Acceptance ends the probe through fail with the visible-frame
                            // message instead of rescheduling.
                            if (gate.acceptFrame(pixels, SystemClock.uptimeMillis())) {
                                fail("GAME_FRAME_VISIBLE; STARTUP_FRAME_GATE_V1")
                                return@OnPixelCopyFinishedListener
                            }
                            schedule()
                        }
                        // A no-data result is not counted as unavailable, and the streak is left
                        // unchanged.
                        PixelCopy.ERROR_SOURCE_NO_DATA -> {
                            gate.reset()
                            schedule()
                        }
                        else -> {
                            gate.reset()
                            // Only SUCCESS clears this streak; twelve such errors in a row trigger
                            // fail when failOnUnavailable is true.
                            unavailableStreak++
                            // Keep observing; only a sustained failure stops the probe.
                            if (unavailableStreak >= 12 && failOnUnavailable) {
                                fail("STARTUP_FRAME_PROBE_UNAVAILABLE; status=$result")
                            } else {
                                schedule()
                            }
                        }
                    }
                },
                handler,
            )
        } catch (_: IllegalArgumentException) {
            // PixelCopy rejected the request, so the in-flight flag is cleared and the probe
            // retries on the next poll.
            capturing = false
            gate.reset()
            schedule()
        }
    }

    private fun fail(message: String) {
        // Shutdown runs before reporting, so polling has already stopped when the reporter runs.
        shutdown()
        reporter(message)
    }

    private fun releaseBitmap() {
        bitmap?.recycle()
        bitmap = null
    }

    private val pollRunnable = Runnable { captureFrame() }
}
