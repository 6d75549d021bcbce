/*
 * Callbacks a connection layer uses to report an attempt on a terminal failing, awaiting
 * confirmation, connecting or disconnecting.
 */
package idm;

import com.xiaomi.mirror.Terminal;

public interface DeviceStateCallback
{
    void onIdmTerminalConnectFail(IdmInfoBase connection, Terminal target);
    void onIdmTerminalTobeConfirmed(IdmInfoBase connection, Terminal target);
    void onIdmTerminalDisconnected(Terminal device, int status);
    void onIdmTerminalConnected(IdmInfoBase connection, Terminal target, int connType);
}
