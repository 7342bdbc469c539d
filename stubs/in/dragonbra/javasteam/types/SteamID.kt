// Stand-in for JavaSteam's SteamID: an individual account's 64-bit Steam ID.
package `in`.dragonbra.javasteam.types

class SteamID(private val value: Long) {
    fun convertToUInt64(): Long = value

    /** The 32-bit account number inside the ID. */
    val accountID: Long get() = value and 0xffffffffL

    override fun equals(other: Any?) = other is SteamID && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = java.lang.Long.toUnsignedString(value)

    companion object {
        /** An individual account in the public universe. */
        fun fromAccountId(accountId: Long) = SteamID(0x0110000100000000L or accountId)
    }
}
