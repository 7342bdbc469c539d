/*
 * Keeps a bounded, timestamped log of one Steam login attempt and turns failures into user-facing
 * error text with an optional report. resetWithForeground captures enabledCheck into active and
 * verbose and stamps the start time. logTransition, countPoll and recordException add data only
 * while active. snapshotFinishTime stops collection but leaves verbose set, so buildReport still
 * works afterward. Calls that find diagnostics disabled wipe all state.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.authentication.AuthenticationException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import javax.net.ssl.SSLException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * The default clock gives monotonic milliseconds from System.nanoTime, meaningful only as
 * differences from startedAtMillis.
 */
class LoginDiagnostics(
    private val enabledCheck: () -> Boolean = { true },
    private val clock: () -> Long = { System.nanoTime().div(1_000_000L) },
) {
    @Synchronized fun resetWithForeground(foreground: Boolean = true) {
        active = enabledCheck()
        verbose = active
        phase = SteamLoginStep.CONNECT
        lastError = null
        pollCount = 0
        foregroundMode = foreground
        // The start time is stamped only when enabled; otherwise it stays 0 and nothing is logged,
        // because active is false.
        startedAtMillis = if (active) clock() else 0L
        finishedAtMillis = null
        logLines.clear()
    }

    @Synchronized fun clearState() {
        active = false
        verbose = false
        lastError = null
        pollCount = 0
        startedAtMillis = 0L
        finishedAtMillis = null
        logLines.clear()
    }

    @Synchronized fun snapshotFinishTime() {
        if (!enabledCheck()) {
            clearState()
            return
        }
        // Active drops so later events are ignored, while verbose stays set so the report still
        // renders; for example, a start of 1000 and a finish of 3500 give 2500 ms.
        finishedAtMillis = if (verbose) clock() else null
        active = false
    }

    @Synchronized fun setForeground(inForeground: Boolean) {
        if (inForeground == foregroundMode) return
        foregroundMode = inForeground
        logTransition(
            if (inForeground) SessionEvent.APP_FOREGROUNDED else SessionEvent.APP_BACKGROUNDED,
        )
    }

    @Synchronized fun countPoll() {
        if (active && enabledCheck()) pollCount++
    }

    @Synchronized fun logTransition(event: SessionEvent) {
        if (!enabledCheck()) {
            clearState()
            return
        }
        if (!active) return
        appendLog("${phase.name}: ${event.name}")
    }

    @Synchronized fun recordException(exception: Throwable) {
        if (!enabledCheck()) {
            clearState()
            return
        }
        if (!active) return
        var current: Throwable? = exception
        // Identity set guards against cyclic cause chains.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var depth = 0
        // Stops after MAX_CAUSE_DEPTH levels or at the first cause already visited, so each
        // exception in the chain is logged at most once.
        while (current != null && depth < MAX_CAUSE_DEPTH && seen.add(current)) {
            // Only the first describable error is kept; later causes never overwrite it until
            // clearState or a reset.
            describeError(current)?.let { if (lastError == null) lastError = it }
            val authentication = current as? AuthenticationException
            val result = authentication?.result
            val text = buildString {
                append("${phase.name}: ")
                when (current) {
                    is SteamCancelledException -> append("TRANSPORT_REQUEST_INTERRUPTED / ")
                    is TimeoutCancellationException -> append("REQUEST_TIMEOUT / ")
                }
                append(current::class.java.name)
                if (result != null) append(" / EResult=${result.name}(${result.code()})")
                current.stackTrace.take(6).forEach { frame -> append("\n  at $frame") }
            }
            appendLog(text)
            current = current.cause
            depth++
        }
    }

    @Synchronized fun buildFailure(exception: Throwable, context: String): PairingState.Error {
        recordException(exception)
        val fallback = if (enabledCheck() && verbose) {
            "请重试；若仍失败，请复制诊断信息。"
        } else {
            "请重试。"
        }
        // The message takes the top exception's own description first, then the first one recorded
        // from its cause chain, then a generic retry hint.
        val message = "${phase.label}失败。${describeError(exception) ?: lastError ?: fallback}"
        // appendLine leaves the report ending in a newline, so the message becomes its last line;
        // without verbose, no diagnostic text is returned.
        val diagnosticText = if (enabledCheck() && verbose) buildReport(context) + message else null
        return PairingState.Error(message, diagnosticText)
    }

    @Synchronized fun buildReport(context: String): String {
        if (!enabledCheck()) {
            clearState()
            return ""
        }
        if (!verbose) return ""
        return buildString {
            appendLine("Aura Steam 登录诊断")
            appendLine(context)
            appendLine("阶段：${phase.name}")
            appendLine("传输：Steam CM / WSS")
            appendLine("应用状态：${if (foregroundMode) "前台" else "后台"}")
            val end = finishedAtMillis ?: clock()
            // Elapsed time uses the frozen finish time when one exists, else the current clock,
            // and is clamped to zero.
            appendLine("本次登录耗时：${(end - startedAtMillis).coerceAtLeast(0)} ms")
            appendLine("已收到授权轮询响应：$pollCount")
            logLines.forEach { appendLine(it) }
        }
    }

    private fun appendLog(s: String) {
        // Holds at most MAX_LOG_LINES entries by dropping the oldest, and prefixes each line with
        // milliseconds since the session started.
        if (logLines.size == MAX_LOG_LINES) logLines.removeFirst()
        logLines.addLast("+${(clock() - startedAtMillis).coerceAtLeast(0)}ms $s")
    }

    // Branch order matters: UnknownHostException, SSLException and SocketTimeoutException are
    // IOException subclasses, so the general IOException case must stay after them or their
    // specific messages would be lost.
    private fun describeError(e: Throwable): String? = when (e) {
        is AuthenticationException -> when (val result = e.result) {
            EResult.InvalidPassword -> "账号或密码不正确。"
            EResult.RateLimitExceeded -> "Steam 暂时限制了登录次数，请稍后重试。"
            EResult.Expired -> "本次授权已过期，请重新登录。"
            null -> "Steam 拒绝了本次授权，请重试。"
            else -> "Steam 返回 ${result.name}，请按账号状态重试。"
        }
        is UnknownHostException -> "无法解析 Steam 地址，请检查 DNS 或 VPN 分流设置。"
        is SSLException -> "安全连接未能建立，请检查系统时间或更换网络节点。"
        is SteamCancelledException -> "Steam 请求已超时或连接中断，请重试。"
        is SteamApprovalTimeoutException -> "本次授权等待已过期，请重新发起登录。"
        is SocketTimeoutException,
        is TimeoutCancellationException -> "等待 Steam 响应超时，请检查网络或 VPN 是否允许 Aura 连接 Steam。"
        is ReflectiveOperationException,
        is LinkageError,
        is UninitializedPropertyAccessException -> "客户端组件异常，请复制诊断信息以便修复。"
        is IOException -> "网络连接中断，请检查网络或 VPN 节点后重试。"
        else -> null
    }

    companion object {
        private const val MAX_CAUSE_DEPTH = 8
        private const val MAX_LOG_LINES = 32
    }

    // The setter is unsynchronized, hence volatile; clearState leaves it unchanged, and only
    // resetWithForeground resets it.
    @Volatile var phase: SteamLoginStep = SteamLoginStep.CONNECT
    private var active = false
    private var verbose = false
    private var lastError: String? = null
    private var pollCount = 0
    private var foregroundMode = true
    private var startedAtMillis = 0L
    private var finishedAtMillis: Long? = null
    private val logLines = ArrayDeque<String>()
}
