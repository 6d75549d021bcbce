/*
 * Marker message type with no fields or behaviour of its own.
 */
package com.xiaomi.mirror.message;

public class RmiQueueReqMessage implements Message {
}
