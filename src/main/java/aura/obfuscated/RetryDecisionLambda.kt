package aura.obfuscated

/** True when signed in and online, no game session is running and the feature is enabled. */
class RetryDecisionLambda : suspend (PairingState, List<Game>, Long, RunningGameSession?, Boolean) -> Boolean {
    /**
     * Games and revision never affect the result; any non-null session alone makes it false.
     */
    override suspend fun invoke(
        status: PairingState,
        games: List<Game>,
        revision: Long,
        cause: RunningGameSession?,
        enabled: Boolean,
    ): Boolean = status is PairingState.SignedIn && status.online && cause == null && enabled
}
