package logformat;

import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import miuix.internal.log.Level;
import miuix.internal.log.format.Formatter;

/**
 * The line format of the app's file log: time, pid-tid, level letter, tag and message, then the
 * stack trace of a throwable on the lines below.
 */
public class LogFormatter implements Formatter {
    @Override
    public String format(String tag, Level level, String msg, Throwable tr) {
        StringBuilder sb = new StringBuilder()
                .append(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(Process.myPid()).append('-').append(Process.myTid())
                .append(' ').append(level.name().charAt(0)).append('/').append(tag)
                .append(": ").append(msg);
        if (tr != null) {
            sb.append('\n').append(android.util.Log.getStackTraceString(tr));
        }
        return sb.toString();
    }
}
