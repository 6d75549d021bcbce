package trust2;

/**
 * Error code of a bind request (0 success, 256 service not connected).
 */
public interface CryptoCallback {
    void onBindResult(int code);
}
