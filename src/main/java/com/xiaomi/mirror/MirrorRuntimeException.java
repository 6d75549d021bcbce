package com.xiaomi.mirror;

/**
 * Unchecked exception with only the implicit no-argument constructor, so it carries no message or
 * cause of its own.
 */
public class MirrorRuntimeException extends RuntimeException {

}
