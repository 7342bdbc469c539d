/*
 * Holds a download notification's texts and a promotion flag; only text is required.
 */
package aura.obfuscated

data class DownloadNotificationContent(
    val requestPromotion: Boolean,
    val subText: String?,
    val text: String,
    val chipText: String?,
)
