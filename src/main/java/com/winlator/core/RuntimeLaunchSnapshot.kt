package com.winlator.core

/** The stored record of the latest game launch; active while its session has not ended. */
data class RuntimeLaunchSnapshot(
    val launchId: String,
    val gameId: Int,
    val containerId: Int,
    val active: Boolean,
    val report: String,
    // When the launch began, as a local date and time.
    val timeLabel: String,
)
