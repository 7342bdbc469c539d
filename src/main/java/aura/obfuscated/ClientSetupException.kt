/*
 * Turns I/O failures during client setup into one exception type tagged with a NetworkErrorKind,
 * with a message built from the kind's name and an optional code.
 */
package aura.obfuscated

import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal class ClientSetupException(
    val reason: NetworkErrorKind,
    val code: Int? = null,
    cause: Throwable? = null,
) : IOException("CLIENT_SETUP_${reason.name}${code?.let { "_$it" } ?: ""}", cause) {

    internal companion object {
        fun wrap(e: IOException): ClientSetupException {
            // An exception that is already wrapped is returned as it is, so wrapping twice never
            // nests causes.
            if (e is ClientSetupException) return e
            // A SocketTimeoutException is an InterruptedIOException, so it maps to TIMEOUT. Any
            // type not matched here becomes CONNECTION.
            val kind = when (e) {
                is UnknownHostException -> NetworkErrorKind.DNS
                is SSLException -> NetworkErrorKind.TLS
                is InterruptedIOException -> NetworkErrorKind.TIMEOUT
                else -> NetworkErrorKind.CONNECTION
            }
            return ClientSetupException(kind, cause = e)
        }
    }
}
