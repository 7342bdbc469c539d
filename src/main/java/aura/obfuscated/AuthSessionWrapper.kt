/*
 * Decorates a SteamAuthSession: interval and challenges come straight from the delegate, while
 * polling and code submission go through the retry policy together with onRetry.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.steam.authentication.AuthPollResult

class AuthSessionWrapper(
    private val delegate: SteamAuthSession,
    private val retryPolicy: ConnectionRetry,
    private val onRetry: () -> Unit,
) : SteamAuthSession {
    override fun getPollInterval(): Float = delegate.pollInterval
    override fun getChallenges() = delegate.challenges

    /**
     * Only polling passes a timeout, which pollTimeout derives from the delegate's poll interval.
     */
    override suspend fun pollAuth(): AuthPollResult? =
        retryPolicy.runWithRetry(onRetry, pollTimeout(pollInterval)) { delegate.pollAuth() }

    override suspend fun submitCode(code: String, method: AuthApprovalMethod) {
        retryPolicy.runWithRetry(onRetry) { delegate.submitCode(code, method) }
    }
}
