/*
 * Keeps one sound-effects switch in the private preferences file "aura_sound", opened through the
 * application context; reads default to on when the key was never written.
 */
package aura.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 1)
public final class SoundSettings {
    @NotNull
    public static final SoundSettings INSTANCE = new SoundSettings();
    @NotNull
    public static final String PREF_SOUND_EFFECTS = "appSoundEffects";

    @NotNull
    public static SharedPreferences getPreferences(@NotNull Context context) {
        return context.getApplicationContext().getSharedPreferences("aura_sound", Context.MODE_PRIVATE);
    }

    public static boolean isSoundEnabled(@NotNull SharedPreferences preferences) {
        return preferences.getBoolean(PREF_SOUND_EFFECTS, true);
    }

    public static void setSoundEnabled(@NotNull SharedPreferences preferences, boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_SOUND_EFFECTS, enabled);
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read right after this call sees the new setting.
        editor.apply();
    }
}
