/*
 * No-op ResourceManager.Delegate: onQuery returns null, onDelete returns false, and the other
 * callbacks do nothing, so subclasses override only what they need.
 */
package com.xiaomi.mirror.resource;

import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.Connection;

import java.io.FileNotFoundException;

public class ResourceDelegateAdapter implements ResourceManager.Delegate {

    @Override
    public ResourceInfo onQuery(String resource, Terminal from) {
        return null;
    }

    @Override
    public void onPermissionSet(String resource, Terminal from, Permission[] permissions) {

    }

    @Override
    public void onOpen(String resource, Connection connection) throws FileNotFoundException {

    }

    @Override
    public boolean onDelete(String resource, Terminal from) {
        return false;
    }
}
