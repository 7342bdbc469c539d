package aura.obfuscated

import java.io.IOException

/**
 * The 7z archive is encrypted and no password was given.
 */
class ArchivePasswordRequiredException : IOException("Archive password required")
