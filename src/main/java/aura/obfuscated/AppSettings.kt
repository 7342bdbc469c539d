package aura.obfuscated

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The settings the view model reads; Steam signs in again on its own at start. */
data class AppSettings(val autoSignIn: Boolean = true)

/** The settings as AuraApplication.settings hands them to the view model and the audio page. */
class SettingsRepository(context: Context) {
    private val appSettings = MutableStateFlow(AppSettings())
    val audio = AudioSettingsManager(context)

    fun appSettings(): StateFlow<AppSettings> = appSettings

    // The audio state is read from the containers.
    suspend fun load() = audio.refresh()
}
