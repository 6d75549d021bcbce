// Stand-in for the OS vendor UI library's logcat output: writes each record to android.util.Log.
package miuix.internal.log.appender;

import android.util.Log;

import miuix.internal.log.Level;
import miuix.internal.log.format.Formatter;

public class LogcatAppender implements Appender {
    @Override
    public void setFormatter(Formatter formatter) {
    }

    @Override
    public void append(Level level, String tag, String msg, Throwable tr) {
        Log.println(level.priority, tag, tr == null ? msg : msg + "\n" + Log.getStackTraceString(tr));
    }
}
