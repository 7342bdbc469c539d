/*
 * Plays a startup clip once, through a single-stream SoundPool with transient, duckable audio
 * focus. The constructor starts loading the clip. tryStart arms the throttle, and play proceeds
 * only when the throttle releases, given load state, foreground state and audibility. Because of
 * this, play runs from both the trigger and the load callback. close is terminal and idempotent.
 * Settings changes, failures, focus loss, leaving the foreground while armed, and the end of
 * playback all lead to it.
 */
package aura.obfuscated

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import dev.aura.console.R

class StartupSoundPlayer(context: Context) : AutoCloseable
{
	private val handler = Handler(Looper.getMainLooper())
	private val audioManager = context.getSystemService(AudioManager::class.java)
	private val preferences = SoundSettings.getPreferences(context)
	private val throttle = TapWindow()
	private val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
	private var soundPool: SoundPool? = null
	// A null key is treated like appSoundEffects. Turning sound off shuts the player down.
	private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
		if ((key == null || key == "appSoundEffects") && !SoundSettings.isSoundEnabled(preferences))
			close()
	}
	private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
		.setAudioAttributes(audioAttributes)
		.setAcceptsDelayedFocusGain(false)
		.setOnAudioFocusChangeListener({ change -> if (change != AudioManager.AUDIOFOCUS_GAIN) close() }, handler)
		.build()
	// A zero soundId or streamId means no sample or no stream.
	private var soundId = 0
	private var loaded = false
	private var inForeground = false
	private var focusHeld = false
	private var streamId = 0
	private var released = false

	init
	{
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
		if (!SoundSettings.isSoundEnabled(preferences))
		{
			close()
		}
		else
		{
			runCatching {
				val pool = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build()
				soundPool = pool
				// The callback ignores other pools and samples. After a good load it retries play,
				// so a trigger that came before loading finished can still sound.
				pool.setOnLoadCompleteListener { loadedPool, sample, status ->
					if (!released && soundPool === loadedPool && sample == soundId)
					{
						if (status == 0)
						{
							loaded = true
							play()
						}
						else
						{
							close()
						}
					}
				}
				soundId = pool.load(context, R.raw.startup_ambient, 1)
				if (soundId == 0)
					close()
			}.onFailure { close() }
		}
	}

	fun setInForeground(value: Boolean)
	{
		inForeground = value
		// Leaving the foreground closes the player only after a trigger has armed the throttle.
		// Otherwise the call just records the state.
		if (!value && throttle.isArmed)
			close()
	}

	fun tryStart()
	{
		// The throttle decides whether this trigger counts. A rejected trigger returns silently.
		if (released || !throttle.arm(SystemClock.uptimeMillis()))
			return
		play()
		// Give up if playback has not started shortly after the trigger
		if (!released && streamId == 0)
			handler.postDelayed(
				{
					if (streamId == 0)
						close()
				},
				600L,
			)
	}

	override fun close()
	{
		if (released)
			return
		released = true
		preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
		throttle.markConsumed()
		// Cancels any pending 600 ms or 4.1 s close callback.
		handler.removeCallbacksAndMessages(null)
		runCatching {
			soundPool?.setOnLoadCompleteListener(null)
			soundPool?.release()
		}
		soundPool = null
		if (focusHeld)
		{
			focusHeld = false
			runCatching { audioManager.abandonAudioFocusRequest(focusRequest) }
		}
	}

	fun play()
	{
		if (released)
			return
		if (!SoundSettings.isSoundEnabled(preferences))
		{
			close()
			return
		}
		runCatching {
			// A non-normal ringer or zero music volume is passed to the throttle as inactive. It
			// does not close the player directly.
			val active = audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0
			if (!throttle.tryRelease(SystemClock.uptimeMillis(), loaded, inForeground, active))
				return
			if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				close()
				return
			}
			focusHeld = true
			// Plays at 0.65 per side with priority 1, no loop and normal rate. A null pool or a
			// failed play yields 0, which closes the player.
			streamId = soundPool?.play(soundId, 0.65F, 0.65F, 1, 0, 1F) ?: 0
			if (streamId == 0)
				close()
			else
				handler.postDelayed({ close() }, 4_100L)
		}.onFailure { close() }
	}

	// The startup sound starts once the runtime is ready.
	fun applySettings(runtime: RuntimeState)
	{
		// tryStart ignores calls made after close.
		if (runtime.ready)
			tryStart()
	}
}
