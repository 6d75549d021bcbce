package trust2;

/**
 * Told when the trust service asks for its quick auth UI, with its error code.
 */
public interface AuthUiListener {
    void onShowUi(int code);
}
