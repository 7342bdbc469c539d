/*
 * Pairs an installation's executable file with whether it is registered.
 */
package aura.obfuscated

import java.io.File

data class UbisoftInstallation(val executable: File, val registered: Boolean)
