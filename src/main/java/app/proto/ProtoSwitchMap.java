/*
 * Builds a lookup table that turns each GeneratedMessageLite.MethodToInvoke constant into a small
 * case number, so code can switch on an int instead of the enum. The array is indexed by ordinal
 * and is filled once, in the static initializer.
 */
package app.proto;

import com.google.protobuf.GeneratedMessageLite;

// GeneratedMessageLite.MethodToInvoke 的 switch 序号表
public abstract class ProtoSwitchMap {
    /**
     * The array is sized from the enum's constant count at runtime. Any constant not assigned
     * below keeps the default 0, which matches none of the cases 1 to 7.
     */
    public static final int[] METHOD_TO_INVOKE_CASES =
            new int[GeneratedMessageLite.MethodToInvoke.values().length];

    static {
        // Each assignment has its own try. A constant missing from the runtime enum then throws
        // NoSuchFieldError for that entry only, and the other entries are still filled.
        try {
            METHOD_TO_INVOKE_CASES[GeneratedMessageLite.MethodToInvoke.NEW_MUTABLE_INSTANCE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            METHOD_TO_INVOKE_CASES[GeneratedMessageLite.MethodToInvoke.NEW_BUILDER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            METHOD_TO_INVOKE_CASES[GeneratedMessageLite.MethodToInvoke.BUILD_MESSAGE_INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            METHOD_TO_INVOKE_CASES[GeneratedMessageLite.MethodToInvoke.GET_DEFAULT_INSTANCE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            METHOD_TO_INVOKE_CASES[GeneratedMessageLite.MethodToInvoke.GET_PARSER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            METHOD_TO_INVOKE_CASES[GeneratedMessageLite.MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            METHOD_TO_INVOKE_CASES[GeneratedMessageLite.MethodToInvoke.SET_MEMOIZED_IS_INITIALIZED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
