/*
 * Forwards productInfo2 calls to the session controller's productInfo and returns its KeyValue.
 */
package dev.aura.console.steam

import aura.obfuscated.SteamSessionController
import `in`.dragonbra.javasteam.types.KeyValue

internal class ProductInfoRef(private val receiver: SteamSessionController) {
    suspend fun productInfo2(i: Int): KeyValue = receiver.productInfo(i)
}
