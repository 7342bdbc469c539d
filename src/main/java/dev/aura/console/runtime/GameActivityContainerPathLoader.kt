package dev.aura.console.runtime

import aura.obfuscated.BindingProfileLoader
import aura.obfuscated.GameKeymap

import com.winlator.container.Container

import java.io.File

/** Loads the bindings for a container from its root and user directories. */
class GameActivityContainerPathLoader(
    private val profileDir: File,
    private val container: Container,
) {
    /**
     * Suspends until the keymap is built from profileDir plus the container's root and user
     * directories.
     */
    suspend fun run(): GameKeymap =
        BindingProfileLoader.loadBindings(
            profileDir,
            container.rootDir,
            container.userDir,
        )
}
