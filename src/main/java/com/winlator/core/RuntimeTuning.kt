package com.winlator.core

object RuntimeTuning {
    // 0 is automatic.
    val compilerChoices = listOf(0, 1, 2, 3, 4, 6, 8)

    /** A thread count that is not one of the choices becomes automatic (0). */
    fun normalized(options: RuntimeTuningOptions): RuntimeTuningOptions =
        if (options.compilerThreads in compilerChoices) options else options.copy(compilerThreads = 0)
}
