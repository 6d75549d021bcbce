/*
 * Lists five HTTP verbs, and getAll returns a new array holding all five.
 */
package com.xiaomi.mirror.connection;

public enum HttpMethod2 {
    GET, POST, PUT, DELETE, PATCH;

    public static HttpMethod2[] getAll(){
        return new HttpMethod2[]{GET, POST, PUT, DELETE, PATCH};
    }

}
