// Stand-in for the OS vendor UI library's log record formatter (miuix.internal.log.format.Formatter).
package miuix.internal.log.format;

import miuix.internal.log.Level;

public interface Formatter {
    String format(String tag, Level level, String msg, Throwable tr);
}
