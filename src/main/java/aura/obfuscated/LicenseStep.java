/*
 * Steps of a license check in declaration order: license packages, app license, depot selection,
 * shared manifest, depot key and manifest code.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum LicenseStep {
    LICENSE_PACKAGES,
    APP_LICENSE,
    DEPOT_SELECTION,
    SHARED_MANIFEST,
    DEPOT_KEY,
    MANIFEST_CODE;

    public static final EnumEntries<LicenseStep> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<LicenseStep> getEntries() {
        return entries;
    }
}
