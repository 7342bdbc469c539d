/*
 * Resolves Android string resources through a Context and routes login messages and download
 * progress to their formatters. Every id-based accessor ends in getFormattedString, which calls
 * Context.getString with the spread format arguments.
 */
package aura.obfuscated

import android.content.Context
import androidx.annotation.StringRes

/** Older names of the same string source, kept for the screens that use them. */
typealias StringResolver = LocalizedStrings
typealias AppStrings = LocalizedStrings
typealias AuraStrings = LocalizedStrings

class LocalizedStrings(private val context: Context) {
    fun getFormattedString(@StringRes id: Int, vararg args: Any): String {
        return context.getString(id, *args)
    }

    /**
     * SteamLoginMessages gets a callback that resolves resource ids, so it can return formatted
     * resource text.
     */
    fun localize(text: String): String {
        return SteamLoginMessages.localize(text) { id, messageArgs ->
            getFormattedString(id, *messageArgs)
        }
    }

    fun resolveMessage(progress: DownloadProgress): String {
        // MessageFunction wraps this instance, so the formatter receives localize as a
        // String-to-String function.
        return DownloadStatusFormatter.formatDownloadStatus(progress, MessageFunction(this))
    }

    /**
     * The result is whatever formatEta returns, which can be null.
     */
    fun resolveMessageOrNull(progress: DownloadProgress): String? {
        return DownloadStatusFormatter.formatEta(progress) { id, args -> getFormattedString(id, *args) }
    }

    // Short forms the screens use for getFormattedString.
    operator fun get(@StringRes id: Int, vararg args: Any): String = getFormattedString(id, *args)
    operator fun invoke(@StringRes id: Int, vararg args: Any): String = getFormattedString(id, *args)
    fun getString(@StringRes id: Int, vararg args: Any): String = getFormattedString(id, *args)
    fun fmt(@StringRes id: Int, vararg args: Any): String = getFormattedString(id, *args)
    fun localize(@StringRes id: Int, vararg args: Any): String = getFormattedString(id, *args)
}
