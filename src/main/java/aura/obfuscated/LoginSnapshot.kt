/*
 * Bundles the onboarding step, pairing state and busy flag into one value.
 */
package aura.obfuscated

data class LoginSnapshot(
    val step: OnboardingStep,
    val state: PairingState,
    val busy: Boolean,
)
