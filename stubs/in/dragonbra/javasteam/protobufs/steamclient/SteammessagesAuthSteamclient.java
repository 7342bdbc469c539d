// Stand-in for the authentication protobuf messages of JavaSteam, as plain classes with the
// getters the project reads.
package in.dragonbra.javasteam.protobufs.steamclient;

/**
 * Unlike the real generated protobuf classes, this enum has no getNumber() and lacks the
 * MachineToken and LegacyMachineAuth guard types.
 */
public final class SteammessagesAuthSteamclient {
    private SteammessagesAuthSteamclient() {
    }

    public enum EAuthSessionGuardType {
        k_EAuthSessionGuardType_Unknown,
        k_EAuthSessionGuardType_None,
        k_EAuthSessionGuardType_EmailCode,
        k_EAuthSessionGuardType_DeviceCode,
        k_EAuthSessionGuardType_DeviceConfirmation,
        k_EAuthSessionGuardType_EmailConfirmation,
    }

    public static final class CAuthentication_AllowedConfirmation {
        private final EAuthSessionGuardType confirmationType;

        public CAuthentication_AllowedConfirmation(EAuthSessionGuardType confirmationType) {
            this.confirmationType = confirmationType;
        }

        public EAuthSessionGuardType getConfirmationType() {
            return confirmationType;
        }
    }
}
