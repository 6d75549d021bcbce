/*
 * Empty abstract base type that declares no fields, constructors or methods of its own.
 */
package com.xiaomi.continuity.channel;

public abstract class ChannelBase {}
