package idm;

import com.xiaomi.mirror.Terminal;

/**
 * Connect, disconnect and failure get the connection. Status changes get only the device.
 */
public interface DeviceStateCallback
{
    void onDeviceConnected(IdmInfoBase connection, Terminal target);
    void onDeviceDisconnected(IdmInfoBase connection, Terminal target);
    void onIdmTerminalDisconnected(Terminal device, int status);
    void onDeviceFailed(IdmInfoBase connection, Terminal target, int errorCode);
}
