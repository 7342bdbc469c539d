package aura.obfuscated;

import in.dragonbra.javasteam.steam.authentication.AuthPollResult;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 单次登录的认证会话。 */
public interface SteamAuthSession {

    /** 建议的轮询间隔。 */
    float getPollInterval();

    /** 可用的验证方式。 */
    @NotNull
    List<AuthApprovalMethod> getChallenges();

    /** 轮询一次认证结果（挂起函数）。 */
    @Nullable
    Object pollAuth(@NotNull Continuation<? super AuthPollResult> continuation);

    /** 提交验证码（挂起函数）。 */
    @Nullable
    Object submitCode(@NotNull String code, @NotNull AuthApprovalMethod method, @NotNull Continuation<? super Unit> continuation);
}
