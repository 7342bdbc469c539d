package aura.obfuscated

import java.io.IOException

/**
 * The 7z archive could not be read with the given password.
 */
class WrongArchivePasswordException(cause: Throwable? = null) : IOException("Wrong archive password", cause)
