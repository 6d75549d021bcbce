/*
 * Holds two process-wide provider hooks in static fields and forwards queries to whichever
 * provider is currently set, with a fixed fallback when none is set.
 */
package app.hooks;

public abstract class HookRegistry {
    public static DataProvider dataProvider;
    public static FlagProvider flagProvider;

    public static byte[] getData() {
        // The field is read once into a local, so the null check and the call use the same
        // reference even if the field is reset meanwhile.
        DataProvider provider = dataProvider;
        return provider != null ? provider.getData() : null;
    }

    public static boolean isEnabled() {
        FlagProvider provider = flagProvider;
        // With no flag provider the flag reads as false.
        return provider != null && provider.isEnabled();
    }

    public static void setDataProvider(DataProvider provider) {
        dataProvider = provider;
    }

    public static void setFlagProvider(FlagProvider provider) {
        flagProvider = provider;
    }

    public interface DataProvider {
        byte[] getData();
    }

    public interface FlagProvider {
        boolean isEnabled();
    }
}
