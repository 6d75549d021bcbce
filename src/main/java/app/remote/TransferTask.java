/*
 * Mutable holder for one transfer: its target and source devices, flags, a ResultFuture of options
 * and a label.
 */
package app.remote;

import com.xiaomi.mirror.RemoteDevice;

public class TransferTask {
    public RemoteDevice target, source;
    public int flags;
    public ResultFuture options;
    public String label;
}
