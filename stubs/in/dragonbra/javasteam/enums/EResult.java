// Stand-in for JavaSteam's EResult: the Steam result codes the project reads.
package in.dragonbra.javasteam.enums;

public enum EResult {
    Invalid(0), OK(1), Fail(2), NoConnection(3), InvalidPassword(5), InvalidParam(8), FileNotFound(9),
    AccessDenied(15), Timeout(16), ServiceUnavailable(20), Expired(27), InvalidLoginAuthCode(65),
    ConnectFailed(80), RateLimitExceeded(84), TwoFactorCodeMismatch(88);

    private final int code;

    EResult(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
