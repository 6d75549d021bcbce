package trust2;

/**
 * Result code of a password check: 1 is a wrong password.
 */
public interface AuthResultCallback {
    void onResult(int code);
}
