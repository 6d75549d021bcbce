/*
 * Concrete QueryResult whose open returns null for every mode.
 */
package com.xiaomi.mirror.resource;

import java.io.FileDescriptor;

public class QueryResultImpl extends QueryResult {

    @Override
    public FileDescriptor open(String mode) {
        return null;
    }
}
