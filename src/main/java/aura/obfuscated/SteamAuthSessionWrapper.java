/*
 * Adapts a JavaSteam AuthSession to the app's SteamAuthSession interface. The constructor
 * translates the session's allowed Steam Guard confirmation types into AuthApprovalMethod values
 * once, dropping null or unmatched types, and getChallenges returns that list. pollAuth and
 * submitCode each run the future-returning JavaSteam call through awaitWithTimeout with a value of
 * 20000, handing it the scope that helper supplies. Code submission works only for a
 * CredentialsAuthSession and an email or device code method.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_AllowedConfirmation;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.EAuthSessionGuardType;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.AuthenticationException;
import in.dragonbra.javasteam.steam.authentication.CredentialsAuthSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class SteamAuthSessionWrapper implements SteamAuthSession {
    public static final int STABILITY_PARAMS = 8;
    @NotNull
    public final in.dragonbra.javasteam.steam.authentication.AuthSession authSession;
    @NotNull
    public final List<AuthApprovalMethod> confirmationMethods;

    public SteamAuthSessionWrapper(@NotNull in.dragonbra.javasteam.steam.authentication.AuthSession authSession) {
        authSession.getClass();

        this.authSession = authSession;
        // The session's confirmation order is kept, and a type listed twice yields its method
        // twice.
        Iterable allowedConfirmations = this.authSession.getAllowedConfirmations();
        Collection methods = (Collection) (new ArrayList());
        Iterator iterator = allowedConfirmations.iterator();

        while (iterator.hasNext()) {
            Object element = iterator.next();
            CAuthentication_AllowedConfirmation confirmation = (CAuthentication_AllowedConfirmation) element;
            EAuthSessionGuardType confirmationType = confirmation.getConfirmationType();
            AuthApprovalMethod method;
            // A null type is skipped rather than mapped to NONE, so only an explicit None type
            // produces AuthApprovalMethod.NONE.
            if (confirmationType == null) {
                method = null;
            } else {
                switch (confirmationType) {
                    case k_EAuthSessionGuardType_DeviceCode:
                        method = AuthApprovalMethod.DEVICE_CODE;
                        break;
                    case k_EAuthSessionGuardType_DeviceConfirmation:
                        method = AuthApprovalMethod.MOBILE_APPROVAL;
                        break;
                    case k_EAuthSessionGuardType_EmailCode:
                        method = AuthApprovalMethod.EMAIL_CODE;
                        break;
                    case k_EAuthSessionGuardType_EmailConfirmation:
                        method = AuthApprovalMethod.EMAIL_APPROVAL;
                        break;
                    case k_EAuthSessionGuardType_None:
                        method = AuthApprovalMethod.NONE;
                        break;
                    // Guard types other than the five listed are left out of the challenge list.
                    default:
                        method = null;
                        break;
                }
            }

            if (method != null) {
                methods.add(method);
            }
        }

        this.confirmationMethods = (List) methods;
    }

    /**
     * Static bridge that lets the lambda in pollAuth start polling on the scope awaitWithTimeout
     * supplies; getClass rejects a null scope.
     */
    public static final CompletableFuture pollSessionStatus(SteamAuthSessionWrapper wrapper, CoroutineScope scope) {
        scope.getClass();
        return wrapper.authSession.pollAuthSessionStatus(scope);
    }

    /**
     * Same bridge for guard code submission; the code and guard type pass through unchanged.
     */
    public static final CompletableFuture sendGuardCode(CredentialsAuthSession session, String code, EAuthSessionGuardType guardType, CoroutineScope scope) {
        scope.getClass();
        return session.sendSteamGuardCode(code, guardType, scope);
    }

    @Override
    public float getPollInterval() {
        // Polling interval exactly as the session reports it.
        return this.authSession.getPollingInterval();
    }

    @Override
    @NotNull
    public List<AuthApprovalMethod> getChallenges() {
        return this.confirmationMethods;
    }

    @Override
    @Nullable
    public Object pollAuth(@NotNull Continuation<? super AuthPollResult> completion) {
        return SteamTimeoutUtilsKt.awaitWithTimeout(20000L, scope -> pollSessionStatus(this, (CoroutineScope) scope), completion);
    }

    @Override
    @Nullable
    public Object submitCode(@NotNull String code, @NotNull AuthApprovalMethod method, @NotNull Continuation<? super Unit> completion) {
        in.dragonbra.javasteam.steam.authentication.AuthSession current = this.authSession;
        // Only credential logins can take a guard code; other session kinds fail with InvalidParam
        // below.
        CredentialsAuthSession session = current instanceof CredentialsAuthSession ? (CredentialsAuthSession) current : null;
        if (session != null) {
            EAuthSessionGuardType guardType;
            // Approval-style methods and NONE have no code to send, so they fail with InvalidParam
            // before any request is made.
            switch (method) {
                case EMAIL_CODE:
                    guardType = EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode;
                    break;
                case DEVICE_CODE:
                    guardType = EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceCode;
                    break;
                default:
                    throw new AuthenticationException("Invalid code method", EResult.InvalidParam);
            }

            Object result = SteamTimeoutUtilsKt.awaitWithTimeout(20000L, scope -> sendGuardCode(session, code, guardType, (CoroutineScope) scope), completion);
            // When the wait suspends, the suspension marker goes back to the coroutine machinery;
            // when it finishes at once, the future's value is discarded and Unit is returned.
            return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
        } else {
            throw new AuthenticationException("Guard code is unavailable for this session", EResult.InvalidParam);
        }
    }

}
