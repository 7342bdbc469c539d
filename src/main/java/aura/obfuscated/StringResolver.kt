package aura.obfuscated

import android.content.Context
import androidx.annotation.StringRes

class StringResolver(private val context: Context) {
    fun getFormattedString(@StringRes id: Int, vararg args: Any): String {
        return context.getString(id, *args)
    }

    fun resolve(@StringRes id: Int): String = context.getString(id)

    /**
     * Login messages are resolved against this context's string resources.
     */
    fun localize(text: String): String {
        return SteamLoginMessages.localize(text) { id, messageArgs ->
            getFormattedString(id, *messageArgs)
        }
    }

    fun resolveMessage(progress: DownloadProgress): String {
        // MessageFunction sends the formatter's text back through localize.
        return DownloadStatusFormatter.formatDownloadStatus(progress, MessageFunction(this))
    }

    fun resolveMessageOrNull(progress: DownloadProgress): String? {
        return DownloadStatusFormatter.formatEta(progress) { id, args -> getFormattedString(id, *args) }
    }
}
