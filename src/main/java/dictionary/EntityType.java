/*
 * Records how an Entity was found; it is excluded from that entity's equality.
 */
package dictionary;

public enum EntityType {
    REGULAR, MODEL, DICT, SERVICE, WHITE

}
