/*
 * Marker subtype of GroupInfo that adds no members.
 */
package com.xiaomi.mirror;

public interface GroupInfoImpl extends GroupInfo {
}
