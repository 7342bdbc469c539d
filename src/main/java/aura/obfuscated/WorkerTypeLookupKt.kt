@file:JvmName("WorkerTypeLookupKt")

package aura.obfuscated

/**
 * Matches exact fully qualified class names; any other worker gives null.
 */
fun findWorkerType(className: String): ComponentTask? = when (className) {
    "dev.aurora.console.steam.GameDownloadWorker" -> ComponentTask.DOWNLOAD
    "dev.aurora.console.runtime.updates.ComponentCheckWorker" -> ComponentTask.COMPONENT_CHECK
    else -> null
}
