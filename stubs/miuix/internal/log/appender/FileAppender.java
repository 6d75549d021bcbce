// Stand-in for the OS vendor UI library's file log output: appends formatted records to one file.
package miuix.internal.log.appender;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import miuix.internal.log.Level;
import miuix.internal.log.format.Formatter;
import miuix.internal.log.format.SimpleFormatter;

public class FileAppender implements Appender {
    private final File file;
    private Formatter formatter = new SimpleFormatter();

    public FileAppender(File file) {
        this.file = file;
    }

    @Override
    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public synchronized void append(Level level, String tag, String msg, Throwable tr) {
        file.getParentFile().mkdirs();
        try (Writer w = new FileWriter(file, true)) {
            w.write(formatter.format(tag, level, msg, tr));
            w.write('\n');
        } catch (IOException e) {
            android.util.Log.w("FileAppender", "cannot write " + file, e);
        }
    }
}
