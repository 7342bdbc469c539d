/*
 * Reasons a license check can fail: missing packages or licenses, a changed account, manifest or
 * shared-depot problems, a rejected or invalid key, or a failed request-code step.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum LicenseError {
    INCOMPLETE_PACKAGES,
    ACCOUNT_CHANGED,
    NO_APP_LICENSE,
    NO_DEPOT_LICENSE,
    NO_WINDOWS_MANIFEST,
    SHARED_DEPOT_CYCLE,
    STEAM_REJECTED,
    INVALID_KEY,
    NO_REQUEST_CODE,
    REQUEST_FAILED;

    public static final EnumEntries<LicenseError> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<LicenseError> getEntries() {
        return entries;
    }
}
