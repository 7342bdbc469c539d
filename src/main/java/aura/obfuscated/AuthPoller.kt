/*
 * Runs a Steam sign-in confirmation using the first challenge method of the session. For device or
 * email codes, a child coroutine asks for a code and submits it, while the main loop polls the
 * session at its poll interval until a result arrives. When polling ends, the child is cancelled
 * and joined. A submit failure that is not retried cancels the scope, which stops polling.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.authentication.AuthPollResult
import `in`.dragonbra.javasteam.steam.authentication.AuthenticationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class AuthPoller(
    private val codeProvider: suspend (AuthApprovalMethod, Boolean) -> String,
    private val onUnsupportedMethod: (AuthApprovalMethod) -> Unit,
    private val onCodeSubmitted: () -> Unit,
    private val onCompleted: () -> Unit,
) {
    suspend fun pollForAuthResult(session: SteamAuthSession): AuthPollResult = coroutineScope {
        // Only the first challenge is used. An empty list fails with InvalidParam before anything
        // is launched.
        val method = session.challenges.firstOrNull()
            ?: throw AuthenticationException("No supported Steam confirmation method", EResult.InvalidParam)
        val submit = when (method) {
            AuthApprovalMethod.DEVICE_CODE, AuthApprovalMethod.EMAIL_CODE -> launch {
                var isRetry = false
                while (isActive) {
                    // isRetry is false for the first prompt and true after any rejected code.
                    val code = codeProvider(method, isRetry)
                    try {
                        session.submitCode(code, method)
                        onCodeSubmitted()
                        return@launch
                    } catch (error: AuthenticationException) {
                        // Ask again only when the entered code itself was rejected.
                        val expected = if (method == AuthApprovalMethod.EMAIL_CODE) {
                            EResult.InvalidLoginAuthCode
                        } else {
                            EResult.TwoFactorCodeMismatch
                        }
                        if (error.result != expected) {
                            throw error
                        }
                        isRetry = true
                    }
                }
            }
            else -> {
                // No code submitter is started here, so approval comes from polling alone.
                onUnsupportedMethod(method)
                null
            }
        }
        try {
            // The delay is computed once, so every poll waits the same time first.
            val delayMillis = secondsToTimeoutMillis(session.pollInterval)
            while (true) {
                delay(delayMillis)
                val result = session.pollAuth()
                // This runs after every poll, including polls that return null.
                onCompleted()
                if (result != null) {
                    return@coroutineScope result
                }
            }
            // Not reached; it gives the block the type Nothing.
            @Suppress("UNREACHABLE_CODE")
            throw IllegalStateException()
        } finally {
            // This runs on return and on failure, so a submitter still waiting for a code stops
            // before the function finishes.
            submit?.cancelAndJoin()
        }
    }
}
