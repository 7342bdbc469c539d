/*
 * Sets the app-level locale list to the language's tag, writing only when the current tags differ
 * from it.
 */
package aura.obfuscated

import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList

fun applyLocale(context: Context, language: AppLanguage) {
    val localeManager = context.getSystemService(LocaleManager::class.java)
    if (localeManager.applicationLocales.toLanguageTags() != language.languageTag) {
        localeManager.applicationLocales =
            LocaleList.forLanguageTags(language.languageTag)
    }
}
