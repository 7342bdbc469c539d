package com.winlator.core

/** The latest crash or abnormal exit of the app process. */
data class CrashRecord(
    val kind: Kind,
    val timeLabel: String,
    val report: String,
) {
    // Labels are the Chinese source texts that the string catalog translates.
    enum class Kind(val label: String) {
        JAVA_EXCEPTION("Java 异常"),
        NATIVE_CRASH("原生崩溃"),
        ANR("无响应 / ANR"),
        GAME_INTERRUPTED("游戏运行中断"),
        SYSTEM_KILLED("系统结束进程"),
    }
}
