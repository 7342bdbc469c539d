/*
 * Describes each step of signing in: signed out, connecting, QR or guard code prompts, waiting,
 * and finally signed in or failed.
 */
package aura.obfuscated

sealed interface PairingState {
    data object SignedOut : PairingState

    data class Connecting(val message: String = "连接 Steam 服务器") : PairingState

    /**
     * Countdown states default to 180 remaining seconds unless the caller passes a value.
     */
    data class Qr(val qrUrl: String, val remainingSeconds: Int = 180) : PairingState

    data class QrExpired(val diagnostic: String?) : PairingState

    data class Guard(val hint: String, val remainingSeconds: Int = 180) : PairingState

    data class Waiting(val message: String, val remainingSeconds: Int = 180) : PairingState

    data class SignedIn(
        val name: String,
        val id: Long,
        val online: Boolean = true,
    ) : PairingState

    data class Error(
        val message: String,
        val diagnostic: String? = null,
    ) : PairingState
}
