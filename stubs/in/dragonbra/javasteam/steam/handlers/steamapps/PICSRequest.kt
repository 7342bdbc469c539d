// Stand-in for JavaSteam's PICSRequest: an app or package id, with the access token from a licence.
package `in`.dragonbra.javasteam.steam.handlers.steamapps

class PICSRequest(val id: Int) {
    var accessToken: Long = 0L
}
