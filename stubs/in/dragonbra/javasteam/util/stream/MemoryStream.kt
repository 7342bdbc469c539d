// Stand-in for JavaSteam's MemoryStream: a readable stream over a byte array.
package `in`.dragonbra.javasteam.util.stream

import java.io.ByteArrayInputStream

class MemoryStream(buffer: ByteArray) : ByteArrayInputStream(buffer) {
    val length: Int get() = count
}
