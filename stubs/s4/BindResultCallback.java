// Stand-in for the account SDK's start-up binding (s4.BindResultCallback.bind with its BindOptions):
// a sign-in service, so binding it does nothing here; it signs nobody in.
package s4;

import android.content.Context;

public class BindResultCallback {

    public static class BindOptions {
        public BindOptions(boolean first, boolean second) {
        }
    }

    public static void bind(Context context, BindOptions options) {
    }
}
