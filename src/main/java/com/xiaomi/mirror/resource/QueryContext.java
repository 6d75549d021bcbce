/*
 * Groups one query's url, result future, requesting and accepting terminals, and flags.
 */
package com.xiaomi.mirror.resource;

import com.xiaomi.mirror.Terminal;

public class QueryContext {
    public String url;
    public ResultFuture<QueryResult> future;
    public Terminal requester;
    public Terminal acceptor;
    public int flags;
}
