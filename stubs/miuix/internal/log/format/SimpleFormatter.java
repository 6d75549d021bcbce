// Stand-in for the OS vendor UI library's default log line format: "time level/tag: msg".
package miuix.internal.log.format;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import miuix.internal.log.Level;

public class SimpleFormatter implements Formatter {
    @Override
    public String format(String tag, Level level, String msg, Throwable tr) {
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + level.name().charAt(0) + "/" + tag + ": " + msg;
        return tr == null ? line : line + "\n" + Log.getStackTraceString(tr);
    }
}
