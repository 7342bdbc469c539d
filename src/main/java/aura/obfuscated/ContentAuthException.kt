/*
 * An exception for failures while authorizing download content, whose message is chosen from the
 * failure reason and whose describe() renders a one-line diagnostic. The message is picked in the
 * superclass constructor call: most reasons map to fixed Chinese text, REQUEST_FAILED delegates to
 * ErrorClassifier.userMessage on the cause, and STEAM_REJECTED uses the EResult name or "Unknown".
 * describe() appends only the identifiers that are non-null.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.enums.EResult

/**
 * 下载内容授权期间的类型化故障。
 */
class ContentAuthException(
    stage: FailureStage,
    val reason: FailureReason,
    val appId: Int? = null,
    val depotId: Int? = null,
    val manifestAppId: Int? = null,
    val result: EResult? = null,
    cause: Throwable? = null,
) : Exception(
        when (reason) {
            FailureReason.INVALID_KEY -> "Steam 返回的内容密钥无效，请继续下载重试。"
            FailureReason.NO_REQUEST_CODE -> "Steam 未授权此版本的内容清单"
            /**
             * Constructing this reason with a null cause makes requireNotNull throw
             * IllegalArgumentException.
             */
            FailureReason.REQUEST_FAILED ->
                ErrorClassifier.userMessage(
                    requireNotNull(cause),
                )
            FailureReason.STEAM_REJECTED -> "${result?.name ?: "Unknown"}"
            FailureReason.SHARED_DEPOT_CYCLE -> ""
            FailureReason.NO_DEPOT_LICENSE -> "Steam 未提供此游戏可下载的内容包授权，请刷新游戏库后重试。"
            FailureReason.NO_APP_LICENSE -> "当前 Steam 账户没有此游戏的授权，或授权同步失败"
            FailureReason.NO_WINDOWS_MANIFEST -> "此游戏没有可下载的公开 Windows 版本"
            FailureReason.INCOMPLETE_PACKAGES -> ""
            FailureReason.ACCOUNT_CHANGED -> "下载账户已变更，请重新添加任务"
        },
        cause,
    ) {
    val phase: FailureStage = stage

    // Example: phase DEPOT_KEY, reason INVALID_KEY, appId 10, depotId 11 gives "CONTENT_AUTH
    // phase=DEPOT_KEY reason=INVALID_KEY app=10 depot=11 key_app=10".
    fun describe(): String =
        buildString {
            append("CONTENT_AUTH")
            append(" phase=").append(phase.name)
            append(" reason=").append(reason.name)
            appId?.let { append(" app=").append(it) }
            depotId?.let { append(" depot=").append(it) }
            if (phase == FailureStage.DEPOT_KEY) {
                appId?.let { append(" key_app=").append(it) }
            }
            manifestAppId?.let { append(" manifest_app=").append(it) }
            // Shows the EResult name followed by its numeric code in parentheses.
            result?.let { append(" EResult=").append(it.name).append("(").append(it.code()).append(")") }
            cause?.let { append(" cause=").append(ErrorClassifier.describeError(it)) }
        }
}
