/*
 * Serves as the base for a query answer, holding the resource info, terminal and url. Subclasses
 * supply open, which returns a file descriptor for the given mode.
 */
package com.xiaomi.mirror.resource;

import com.xiaomi.mirror.Terminal;

import java.io.FileDescriptor;

public abstract class QueryResult {
    public ResourceInfo info;
    public Terminal terminal;
    public String url;

    public ResourceInfo getResourceInfo() {
        return info;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public String getUrl() {
        return url;
    }

    public abstract FileDescriptor open(String mode);
}
