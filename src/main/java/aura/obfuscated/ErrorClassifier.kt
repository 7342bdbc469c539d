/*
 * Classifies download failures three ways: whether to retry, a message for the user, and a short
 * diagnostic label. Each function is a stateless when over the exception, and the first matching
 * branch wins. canRetry and userMessage both call describeError and compare its result with the
 * HTTP_CLIENT_CLOSED label, so an IOException that no earlier branch matches, and whose cause
 * chain holds a RejectedExecutionException, is not retried and gets its own message.
 */
package aura.obfuscated

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.RejectedExecutionException

import javax.net.ssl.SSLException

import kotlinx.coroutines.TimeoutCancellationException

internal object ErrorClassifier {
    /**
     * Retries CDN status 408 and anything in 500..599, so 503 retries and 404 does not.
     * SSLException is tested before IOException because it is a subtype. Cancellations other than
     * timeouts fall through to false.
     */
    fun canRetry(e: Exception): Boolean = when (e) {
        is CdnHttpException -> e.statusCode == 408 || e.statusCode in 500..599
        is SSLException -> false
        is IOException -> describeError(e) != "HTTP_CLIENT_CLOSED"
        is TimeoutCancellationException -> true
        else -> false
    }

    fun userMessage(e: Throwable): String = when {
        e is CdnHttpException -> when (e.statusCode) {
            401, 403 -> "Steam 下载节点拒绝请求（HTTP ${e.statusCode}），请重试；仍失败请复制诊断。"
            404 -> "Steam 下载节点未找到此版本内容（HTTP 404），请稍后重新下载。"
            429 -> "Steam 下载节点暂时限流（HTTP 429），请稍后继续下载。"
            else -> "Steam 下载节点返回 HTTP ${e.statusCode}，请稍后继续下载。"
        }
        e is CdnAuthorizationException -> "Steam 下载节点授权失败（${e.result.name}），请复制诊断信息。"
        e is DetailedException -> "Steam 下载内容解析、解密或校验失败，请复制诊断信息。"
        e is UnknownHostException -> "无法解析 Steam 下载地址，请检查 DNS 或 VPN 分流设置。"
        e is SSLException -> "Steam 下载安全连接失败，请检查系统时间或 VPN 节点。"
        // Must come before the CancellationException branch, since TimeoutCancellationException
        // extends it.
        e is SocketTimeoutException || e is TimeoutCancellationException -> "Steam 下载请求超时，请检查网络或 VPN 节点。"
        e is CancellationException -> "Steam 内容授权连接中断，请继续下载重试。"
        // Checked before the IOException branch so that a closed client is not reported as a
        // dropped connection.
        describeError(e) == "HTTP_CLIENT_CLOSED" -> "App 下载连接组件已关闭，请重启应用并复制诊断信息。"
        e is IOException -> "Steam 下载连接中断，请检查网络或 VPN 节点。"
        else -> "App 处理 Steam 下载时发生异常，请复制诊断信息。"
    }

    /**
     * Branch order matters here. SocketTimeoutException is an IOException, and
     * TimeoutCancellationException is a CancellationException. The HTTP_CLIENT_CLOSED label is
     * also matched by text in canRetry and userMessage.
     */
    fun describeError(e: Throwable): String = when {
        e is CdnHttpException -> "HTTP=${e.statusCode}"
        e is CdnAuthorizationException -> "EResult=${e.result.name}(${e.result.code()})"
        // The cause is shown by its simple class name, or as none when it is absent.
        e is DetailedException -> "CONTENT=${e.detail} cause=${e.cause?.javaClass?.simpleName ?: "none"}"
        e is UnknownHostException -> "DNS"
        e is SSLException -> "TLS"
        e is SocketTimeoutException || e is TimeoutCancellationException -> "TIMEOUT"
        e is CancellationException -> "STEAM_REQUEST_CANCELLED"
        // Looks at the exception and up to five of its causes.
        generateSequence(e) { it.cause }.take(6).any { it is RejectedExecutionException } -> "HTTP_CLIENT_CLOSED"
        e is IOException -> "CONNECTION_IO"
        else -> "CLIENT=${e.javaClass.simpleName}"
    }
}
