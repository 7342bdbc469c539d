/*
 * Seven onboarding step constants, WELCOME through APPROVAL; $ENTRIES is built once from
 * createValues(), so getEntries() returns them in declaration order.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum OnboardingStep {
    WELCOME,
    CREDENTIALS,
    CONNECTING,
    QR,
    EXPIRED_QR,
    GUARD,
    APPROVAL;

    public static final EnumEntries<OnboardingStep> $ENTRIES = EnumEntriesKt.enumEntries(createValues());

    @NotNull
    public static EnumEntries<OnboardingStep> getEntries() {
        return $ENTRIES;
    }

    public static final OnboardingStep[] createValues() {
        return new OnboardingStep[]{WELCOME, CREDENTIALS, CONNECTING, QR, EXPIRED_QR, GUARD, APPROVAL};
    }
}
