// Stand-in for JavaSteam's authentication sessions (credentials with Steam Guard, and QR). They
// ask the stand-in network (see SteamClient) and follow its description: a code or a mobile
// approval after a number of polls.
package `in`.dragonbra.javasteam.steam.authentication

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_AllowedConfirmation
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.EAuthSessionGuardType
import `in`.dragonbra.javasteam.steam.steamclient.StandInNetwork
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope

open class AuthSession internal constructor(
    internal val account: StandInNetwork.Account?,
    val allowedConfirmations: List<CAuthentication_AllowedConfirmation>,
    private val approveAfterPolls: Int,
) {
    val pollingInterval: Float = 1f
    internal var approved = false
    private var polls = 0

    /** Completes with null while the sign-in still waits for approval. */
    fun pollAuthSessionStatus(scope: CoroutineScope): CompletableFuture<AuthPollResult?> {
        polls++
        val account = account
        if (!approved && account != null && approveAfterPolls in 1..polls) approved = true
        return CompletableFuture.completedFuture(
            if (approved && account != null) AuthPollResult(account.name, StandInNetwork.refreshToken(account), StandInNetwork.refreshToken(account)) else null,
        )
    }
}

class CredentialsAuthSession internal constructor(
    account: StandInNetwork.Account,
    allowedConfirmations: List<CAuthentication_AllowedConfirmation>,
    approveAfterPolls: Int,
) : AuthSession(account, allowedConfirmations, approveAfterPolls) {
    fun sendSteamGuardCode(code: String, codeType: EAuthSessionGuardType, scope: CoroutineScope): CompletableFuture<Unit> {
        val expected = account?.code
        if (expected == null || !code.trim().equals(expected, ignoreCase = true)) {
            val result = if (codeType == EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode) EResult.InvalidLoginAuthCode else EResult.TwoFactorCodeMismatch
            return CompletableFuture.failedFuture(AuthenticationException("Steam Guard code rejected", result))
        }
        approved = true
        return CompletableFuture.completedFuture(Unit)
    }
}

/** A QR sign-in: the account named for QR in the description approves it after its polls. */
class QrAuthSession internal constructor(
    account: StandInNetwork.Account?,
    approveAfterPolls: Int,
    val challengeUrl: String,
) : AuthSession(
    account,
    listOf(CAuthentication_AllowedConfirmation(EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceConfirmation)),
    approveAfterPolls,
)
