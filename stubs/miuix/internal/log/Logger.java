// Stand-in for the OS vendor UI library's logger (miuix.internal.log.Logger): drops records below its
// level, hands the rest to its appenders.
package miuix.internal.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miuix.internal.log.appender.Appender;

public class Logger {
    private final List<Appender> appenders = new ArrayList<>();
    private Level level = Level.INFO;

    public Logger(Appender... appenders) {
        this.appenders.addAll(Arrays.asList(appenders));
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getAppenderCount() {
        return appenders.size();
    }

    public Appender getAppenderAt(int index) {
        return appenders.get(index);
    }

    public void log(Level at, String tag, String msg, Throwable tr) {
        if (at.ordinal() < level.ordinal()) {
            return;
        }
        for (Appender appender : appenders) {
            appender.append(at, tag, msg, tr);
        }
    }
}
