package com.winlator.core

/** The choices offered for per-game options, and their line in the launch diagnostics. */
object PerGameLaunch {
    val screenChoices = listOf("800x600", "1024x768", "1280x720", "1366x768", "1600x900", "1920x1080")

    // 0 is no frame cap.
    val frameRateChoices = listOf(0, 30, 45, 60, 90, 120)

    // 0 lets the runtime pick the thread count.
    val threadChoices = listOf(0, 1, 2, 3, 4, 6, 8)

    // Inherited values are written as "inherit".
    fun diagnostic(options: PerGameOptions): String =
        "PER_GAME_OPTIONS_V1 stability=${options.stability ?: "inherit"}; " +
            "screen=${options.screenSize ?: "inherit"}; fps=${options.frameRate ?: "inherit"}; " +
            "esync=${options.esync ?: "inherit"}; compiler_threads=${options.compilerThreads ?: "inherit"}; " +
            "single_player=${options.singlePlayer}; skip_steam_client=${options.skipSteamClient}; " +
            "southpark_low_va=${options.southParkLowVa}"
}
