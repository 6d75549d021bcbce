/*
 * Adapter for RemoteFileProvider.Callback whose defaults do nothing: queries find nothing, opens
 * return without error, permission changes are ignored and deletes report false, so subclasses
 * override only the calls they handle.
 */
package app.remote;

import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.connection.AbstractConnection;
import com.xiaomi.mirror.resource.Permission;

import java.io.FileNotFoundException;

public abstract class ResourceCallback implements RemoteFileProvider.Callback {
    @Override
    public QueryResult onQuery(String uri, RemoteDevice remote) {
        return null;
    }

    @Override
    public void onOpen(String url, AbstractConnection connection) throws FileNotFoundException {
    }

    public void onPermissionSet(String uri, RemoteDevice remote, Permission[] senders) {
    }

    public boolean onDelete(String uri, RemoteDevice remote) {
        return false;
    }
}
