/*
 * Per-app download record in which transferLabel, isActive and isCancelling simply expose the
 * transfer stage and the active and cancelling fields.
 */
package aura.obfuscated

data class DownloadStatus(
    val appId: Int,
    val name: String,
    val transfer: DownloadProgress = DownloadProgress(),
    val active: Boolean = false,
    val error: String? = null,
    val diagnostic: String? = null,
    val cancelling: Boolean = false,
    val createdAt: Long = 0L,
) {
    val transferLabel get() = transfer.stage

    val isActive get() = active

    val isCancelling get() = cancelling
}
