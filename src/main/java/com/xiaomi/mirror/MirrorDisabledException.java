/*
 * Unchecked exception with no message or extra state.
 */
package com.xiaomi.mirror;

public class MirrorDisabledException extends RuntimeException {

}
