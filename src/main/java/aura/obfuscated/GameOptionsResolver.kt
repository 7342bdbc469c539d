package aura.obfuscated

import android.content.Context
import android.content.Intent
import com.winlator.core.PerGameOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Keeps each game's PerGameOptions and turns them into launch extras. A value a game leaves unset
 * follows the global setting passed in.
 */
class GameOptionsResolver(private val context: Context) {
    private val prefs = context.getSharedPreferences("aurora-game-options", Context.MODE_PRIVATE)

    // Counts saves, so a page showing options reads them again after each one.
    private val saves = MutableStateFlow(0)

    fun optionsFlow(): StateFlow<Int> = saves

    fun load(gameId: Int): PerGameOptions {
        val json = prefs.getString(gameId.toString(), null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return PerGameOptions()
        return PerGameOptions(
            stability = if (json.has("stability")) json.getBoolean("stability") else null,
            screenSize = if (json.has("screenSize")) json.getString("screenSize") else null,
            frameRate = if (json.has("frameRate")) json.getInt("frameRate") else null,
            esync = if (json.has("esync")) json.getBoolean("esync") else null,
            compilerThreads = if (json.has("compilerThreads")) json.getInt("compilerThreads") else null,
            singlePlayer = json.optBoolean("singlePlayer"),
            skipSteamClient = json.optBoolean("skipSteamClient"),
            southParkLowVa = json.optBoolean("southParkLowVa"),
        )
    }

    fun save(gameId: Int, options: PerGameOptions) {
        // JSONObject.put with a null value leaves the key out, so unset values stay inherited.
        val json = JSONObject()
            .put("stability", options.stability).put("screenSize", options.screenSize)
            .put("frameRate", options.frameRate).put("esync", options.esync)
            .put("compilerThreads", options.compilerThreads).put("singlePlayer", options.singlePlayer)
            .put("skipSteamClient", options.skipSteamClient).put("southParkLowVa", options.southParkLowVa)
        prefs.edit().putString(gameId.toString(), json.toString()).apply()
        saves.value++
    }

    /**
     * Adds the game's options to the launch intent and returns them. A ready local install (one its
     * installer put into the container) starts without stability mode whatever the game's setting.
     */
    fun resolve(
        intent: Intent,
        gameId: Int,
        executablePath: String,
        stabilityMode: Boolean,
        localInstallReady: Boolean,
    ): PerGameOptions {
        val options = load(gameId)
        val stability = !localInstallReady && (options.stability ?: stabilityMode)
        intent.putExtra("aura_stability_mode", stability)
            .putExtra("aura_single_player", options.singlePlayer)
            .putExtra("aura_southpark_low_va", options.southParkLowVa && LowAddressPatcher2.isTargetExe(executablePath))
        // The game's screen is the chosen size fitted to the display: its aspect kept, never larger.
        options.screenSize?.let { spec ->
            val display = context.resources.displayMetrics
            intent.putExtra("aura_screen_size", ResolutionPicker.pickResolution(spec, display.widthPixels, display.heightPixels).toString())
        }
        options.frameRate?.let { intent.putExtra("aura_frame_rate", it) }
        options.esync?.let { intent.putExtra("aura_esync", it) }
        options.compilerThreads?.let { intent.putExtra("aura_game_compiler_threads", it) }
        return options
    }
}
