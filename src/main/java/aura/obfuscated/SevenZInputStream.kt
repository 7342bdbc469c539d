/*
 * Exposes the SevenZFile's current entry as an InputStream, delegating reads to whichever entry
 * nextEntry last selected.
 */
package aura.obfuscated

import java.io.InputStream

import org.apache.commons.compress.archivers.sevenz.SevenZFile

class SevenZInputStream(private val archive: SevenZFile) : InputStream() {
    override fun read(): Int = archive.read()

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int =
        archive.read(bytes, offset, length)
}
