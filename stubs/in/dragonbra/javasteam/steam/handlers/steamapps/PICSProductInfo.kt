// Stand-in for JavaSteam's PICSProductInfo: the KeyValue info of one app or package.
package `in`.dragonbra.javasteam.steam.handlers.steamapps

import `in`.dragonbra.javasteam.types.KeyValue

class PICSProductInfo(
    val id: Int,
    val keyValues: KeyValue,
)
