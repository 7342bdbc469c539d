package com.winlator.core

/** The overlay shown while a game starts; close hides it for good. */
interface GameStartupUi {
    fun show(stage: GameStartupStage)

    fun close()
}
