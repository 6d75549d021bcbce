/*
 * Told when the bindService connection comes and goes; bindType carries RemoteAuthManager's
 * bindMode.
 */
package trust2;

public interface BindListener {
    void onServiceConnected(int bindType);
    void onServiceDisconnected();
}
