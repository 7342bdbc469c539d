/*
 * IllegalStateException that also records which DependencyKind caused it, with one fixed default.
 */
package aura.obfuscated

import dev.aura.console.runtime.DependencyKind

class ConsoleStateException(
    message: String,
    cause: Throwable? = null,
    val source: DependencyKind = DependencyKind.UBISOFT_CONNECT,
) : IllegalStateException(message, cause)
