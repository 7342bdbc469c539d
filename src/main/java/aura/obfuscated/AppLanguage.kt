/*
 * Resolves the app's language from the per-app locales, falling back to the device configuration,
 * and collapses any tag to one of two values.
 */
package aura.obfuscated

import android.app.LocaleManager
import android.content.Context

enum class AppLanguage(val languageTag: String, val displayName: String) {
    CHINESE("zh-CN", "中文"),
    ENGLISH("en", "English");

    companion object {
        fun fromTag(tag: String?): AppLanguage {
            // Only the primary subtag counts: "en-US" or "en_GB" give ENGLISH, while a null, empty
            // or any other tag gives CHINESE.
            val language = tag.orEmpty().substringBefore('-').substringBefore('_')
            return if (language.equals("en", ignoreCase = true)) ENGLISH else CHINESE
        }

        fun fromContext(context: Context): AppLanguage {
            val locales = context.getSystemService(LocaleManager::class.java)
                .applicationLocales
                .takeUnless { it.isEmpty }
                ?: context.resources.configuration.locales
            return fromTag(locales[0]?.toLanguageTag())
        }
    }
}
