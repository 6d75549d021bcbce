/*
 * Interface that declares nothing beyond what it inherits from ConnectionInfo.
 */
package com.xiaomi.mirror;

public interface MirrorCallbackExt extends ConnectionInfo {}
