// Stand-in for JavaSteam's DepotKeyCallback: the answer to a depot decryption key request.
package `in`.dragonbra.javasteam.steam.handlers.steamapps.callback

import `in`.dragonbra.javasteam.enums.EResult

class DepotKeyCallback(
    val result: EResult,
    val depotID: Int,
    val depotKey: ByteArray,
)
