package com.xiaomi.mirror.connection;

/**
 * {@link Request} 请求体
 */
public interface RequestBody {
}
