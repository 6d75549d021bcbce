package app.remote;

import com.xiaomi.mirror.RemoteDevice;

/**
 * No-op defaults: subclasses override only the hooks they handle.
 */
public abstract class ResourceCallback implements AudioEngine.ProviderCallback {
    @Override
    public QueryResult onQuery(String uri, RemoteDevice remote) {
        return null;
    }

    public void onPermissionSet(String uri, RemoteDevice remote, HintSender[] senders) {
    }

    public boolean onDelete(String uri, RemoteDevice remote) {
        return false;
    }
}
