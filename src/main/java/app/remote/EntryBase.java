/*
 * Abstract base holding a remote device, a path and the QueryResult that getTarget hands back
 * unchanged.
 */
package app.remote;

import com.xiaomi.mirror.RemoteDevice;

public abstract class EntryBase {
    public QueryResult getTarget(){
        return target;
    }

    public RemoteDevice volume;
    public String path;
    public QueryResult target;
}
