package com.winlator.core

/** Global runtime performance options; compilerThreads 0 lets the runtime choose. */
data class RuntimeTuningOptions(
    val codeCache: Boolean = false,
    val compilerThreads: Int = 0,
    val translationStats: Boolean = false,
    val detailedLogs: Boolean = false,
)
