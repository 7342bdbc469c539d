/*
 * Ways a sign-in can be approved: none, mobile approval, device code, e-mail code or e-mail
 * approval; getEntries returns them in declaration order.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum AuthApprovalMethod {
    NONE,
    MOBILE_APPROVAL,
    DEVICE_CODE,
    EMAIL_CODE,
    EMAIL_APPROVAL;

    public static final EnumEntries<AuthApprovalMethod> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<AuthApprovalMethod> getEntries() {
        return entries;
    }
}
