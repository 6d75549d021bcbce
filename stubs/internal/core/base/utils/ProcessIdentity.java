// Stand-in for the kit service framework's process address (internal.core.base.utils.ProcessIdentity):
// a uri's authority names a process ("package" or "package:sub"); the main process has no ":sub".
package internal.core.base.utils;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

public final class ProcessIdentity {
    private final String processName;

    private ProcessIdentity(String processName) {
        this.processName = processName;
    }

    public static ProcessIdentity fromUri(Uri uri) {
        if (uri == null || uri.getAuthority() == null || uri.getAuthority().isEmpty()) {
            return null;
        }
        return new ProcessIdentity(uri.getAuthority());
    }

    /** The process this code runs in. */
    public static ProcessIdentity current(Context context) {
        String name = Application.getProcessName();
        return new ProcessIdentity(name == null || name.isEmpty() ? context.getPackageName() : name);
    }

    public String getProcessName() {
        return processName;
    }

    public boolean isMainProcess() {
        return processName.indexOf(':') < 0;
    }

    @Override
    public String toString() {
        return processName;
    }
}
