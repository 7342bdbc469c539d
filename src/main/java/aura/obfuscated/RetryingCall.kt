/*
 * Runs the EResult-producing block through the runner's retry logic, returning the final result.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.enums.EResult

internal class RetryingCall(
    private val runner: RetryRunner,
    private val block: suspend () -> EResult,
) {
    suspend operator fun invoke(): EResult = runner.runWithRetry(block)
}
