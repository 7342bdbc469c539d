/*
 * Suspends until the session's login result completes, then returns that EResult.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.enums.EResult

internal class EResultAwaiter(private val session: LicenseSession) {
    suspend operator fun invoke(): EResult = session.loginResult.await()
}
