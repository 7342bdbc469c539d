/*
 * Suspends until the session's requester delivers the account's license list.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.steam.handlers.steamapps.License

internal class LicenseLoader(private val session: LicenseSession) {
    suspend operator fun invoke(): List<License> = session.requester.awaitLicenses()
}
