/*
 * Declares device queries: state, id, version, labels and int values by key, supported types,
 * SimInfo per type, and connection status.
 */
package app.device2;

import app.simdata.SimInfo;

public interface DeviceInfoProvider {
    int getState();
    String getDeviceId();
    String getLabel(int key);
    String getVersion();
    int getIntValue(int key);
    boolean isSupportedType(int deviceType);
    SimInfo getChildInfo(int deviceType);
    boolean isConnected();
}
