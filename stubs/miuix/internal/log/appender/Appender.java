// Stand-in for the OS vendor UI library's log output (miuix.internal.log.appender.Appender).
package miuix.internal.log.appender;

import miuix.internal.log.Level;
import miuix.internal.log.format.Formatter;

public interface Appender {
    void setFormatter(Formatter formatter);

    void append(Level level, String tag, String msg, Throwable tr);
}
