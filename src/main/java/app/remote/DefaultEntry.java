/*
 * Concrete EntryBase with no added fields or behavior, for when an instance is needed.
 */
package app.remote;

public class DefaultEntry extends EntryBase {
}
