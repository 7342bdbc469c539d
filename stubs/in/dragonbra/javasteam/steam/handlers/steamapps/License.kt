// Stand-in for JavaSteam's License: one package licence of the signed-in account.
package `in`.dragonbra.javasteam.steam.handlers.steamapps

class License(
    val packageID: Int,
    val accessToken: Long,
)
