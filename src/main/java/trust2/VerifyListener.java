package trust2;

/**
 * errCode is passed through unchanged from the verify result.
 */
public interface VerifyListener {
    /**
     * 复核回调
     * @param errCode
     */
    void onVerifyResult(int errCode);
}
