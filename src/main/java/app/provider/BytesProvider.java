/*
 * Holds one global BytesSupplier in a static field. getBytes returns its read() result, or null
 * while none is set.
 */
package app.provider;

public abstract class BytesProvider {
    public static BytesSupplier provider = null;

    public interface BytesSupplier {
        byte[] read();
    }

    public static byte[] getBytes() {
        if (provider != null) {
            return provider.read();
        }
        return null;
    }

    public static void setProvider(BytesSupplier supplier) {
        provider = supplier;
    }
}
