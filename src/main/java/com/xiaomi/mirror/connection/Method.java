/*
 * Lists the request methods a Connection can be created with.
 */
package com.xiaomi.mirror.connection;

public enum Method {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    ;
}
