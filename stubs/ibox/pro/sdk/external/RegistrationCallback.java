package ibox.pro.sdk.external;

/**
 * Stand-in for the iBox (2can) payment SDK's RegistrationCallback, which no registry serves: the
 * answer to a SoftPOS (tap2go) registration, an access code or an error text.
 */
public interface RegistrationCallback {
    void onFinished(String accessCode);

    void onFailed(String errorMessage);
}
