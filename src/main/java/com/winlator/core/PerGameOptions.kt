package com.winlator.core

/**
 * Options saved for one game. A null value inherits the global setting; frameRate 0 means no cap
 * and compilerThreads 0 lets the runtime choose.
 */
data class PerGameOptions(
    val stability: Boolean? = null,
    val screenSize: String? = null,
    val frameRate: Int? = null,
    val esync: Boolean? = null,
    val compilerThreads: Int? = null,
    val singlePlayer: Boolean = false,
    val skipSteamClient: Boolean = false,
    val southParkLowVa: Boolean = false,
)
