// Stand-in for the connection service SDK's service connection callback (continuity.ConnectionListener).
package continuity;

public interface ConnectionListener {
    default void onConnected(ContinuityServiceManager manager) {
    }

    default void onBinderDied() {
    }
}
