/*
 * Two-value enum telling whether something was accessed or created.
 */
package access;

public enum AccessType {
    ACCESSED,
    CREATED
}
