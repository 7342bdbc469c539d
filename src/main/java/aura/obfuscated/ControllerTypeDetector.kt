/*
 * Picks a controller preset from a device's vendor id, product id and name. An exact id match
 * returns at once. Everything else goes to lowercase substring matching, and unmatched names get
 * GENERIC.
 */
package aura.obfuscated

object ControllerTypeDetector {
    fun classify(device: ControllerDeviceInfo): ControllerPreset {
        // Known vendor/product ids win; unknown products fall back to name matching
        when (device.vendorId) {
            1118 -> return ControllerPreset.XBOX
            // An id pair not listed here leaves the inner when and continues to name matching, not
            // to GENERIC.
            1356 -> when (device.productId) {
                616, 1476, 2508, 2976 -> return ControllerPreset.DUALSHOCK
                3302, 3570 -> return ControllerPreset.DUALSENSE
            }
            1406 -> if (device.productId == 8201) return ControllerPreset.SWITCH_PRO
        }
        val name = device.name.lowercase()
        // Branches are tried in order. Since && binds tighter than ||, "backbone" alone is not
        // enough.
        return when {
            "dualsense" in name || "dual sense" in name -> ControllerPreset.DUALSENSE
            "dualshock" in name || "dual shock" in name || "backbone" in name && "playstation" in name -> ControllerPreset.DUALSHOCK
            "switch pro" in name || "nintendo" in name && "pro controller" in name -> ControllerPreset.SWITCH_PRO
            "xbox" in name || "x-box" in name || "xinput" in name || "x-input" in name -> ControllerPreset.XBOX
            else -> ControllerPreset.GENERIC
        }
    }
}
