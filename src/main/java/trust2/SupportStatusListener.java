/*
 * Receives the result of getSupportStatus, converted into a SupportStatus.
 */
package trust2;

public interface SupportStatusListener {
    void onResult(SupportStatus status);
}
