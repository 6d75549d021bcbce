/*
 * Callback interface that receives two untyped objects through one accept method.
 */
package access;

public interface PairCallback {
    void accept(Object obj, Object obj2);
}
