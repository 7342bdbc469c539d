// Stand-in for JavaSteam's SteamAuthentication: starts credential and QR sign-ins against the
// stand-in network's accounts.
package `in`.dragonbra.javasteam.steam.authentication

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_AllowedConfirmation
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.EAuthSessionGuardType
import `in`.dragonbra.javasteam.steam.steamclient.StandInNetwork
import java.util.UUID
import java.util.concurrent.CompletableFuture

class AuthSessionDetails(
    val username: String = "",
    val password: String = "",
    val deviceFriendlyName: String = "",
    val persistentSession: Boolean = true,
)

class SteamAuthentication internal constructor() {
    fun beginAuthSessionViaCredentials(details: AuthSessionDetails): CompletableFuture<CredentialsAuthSession> {
        val account = StandInNetwork.description().accounts.firstOrNull { it.name.equals(details.username, ignoreCase = true) }
        // The password is compared as given and the other details go unused, while real JavaSteam
        // sends them to Steam with the password encrypted under Steam's RSA key.
        if (account == null || account.password != details.password) {
            return CompletableFuture.failedFuture(AuthenticationException("Authentication failed", EResult.InvalidPassword))
        }
        val guard = when (account.guard) {
            "device" -> EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceCode
            "email" -> EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode
            "mobile" -> EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceConfirmation
            else -> EAuthSessionGuardType.k_EAuthSessionGuardType_None
        }
        return CompletableFuture.completedFuture(
            CredentialsAuthSession(account, listOf(CAuthentication_AllowedConfirmation(guard)), if (account.guard == "mobile") account.approveAfterPolls else 0).apply {
                approved = guard == EAuthSessionGuardType.k_EAuthSessionGuardType_None
            },
        )
    }

    /**
     * details is ignored here, while real JavaSteam sends its device name to Steam.
     */
    fun beginAuthSessionViaQR(details: AuthSessionDetails): CompletableFuture<QrAuthSession> {
        val network = StandInNetwork.description()
        val account = network.accounts.firstOrNull { it.name.equals(network.qrAccount, ignoreCase = true) }
        return CompletableFuture.completedFuture(QrAuthSession(account, network.qrApproveAfterPolls, "https://s.team/q/1/${UUID.randomUUID()}"))
    }
}
