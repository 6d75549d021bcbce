/*
 * Pairs a page class with an optional IntentFactory, which stays null with the one-argument
 * constructor; toString shows only the class.
 */
package app.nativepage;

import app.intent.IntentFactory;

public class NativePageInfo {
    public final Class pageClass;
    public final IntentFactory listener;

    public NativePageInfo(Class cls) {
        this(cls, null);
    }

    public NativePageInfo(Class cls, IntentFactory intentFactory) {
        this.pageClass = cls;
        this.listener = intentFactory;
    }

    @Override
    public String toString() {
        return "NativePageInfo{pageClass=" + this.pageClass + "}";
    }
}
