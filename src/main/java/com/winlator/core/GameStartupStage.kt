package com.winlator.core

/** What the startup overlay says while a game starts. */
enum class GameStartupStage {
    STARTING,
    UPDATING_FILES,
}
