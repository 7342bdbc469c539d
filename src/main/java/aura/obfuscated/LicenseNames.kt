package aura.obfuscated

// The license flow's types go by two names in the code; these join them.
typealias FailureStage = LicenseStep
typealias FailureReason = LicenseError
typealias LicenseException = ContentAuthException
typealias LicenseResult = SteamContentEntitlements
