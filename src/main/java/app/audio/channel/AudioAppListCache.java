/*
 * Holds one shared list in a static field, and setLatestList logs the new list and replaces the
 * reference to it.
 */
package app.audio.channel;

import com.xiaomi.mirror.MirrorLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class AudioAppListCache {
    public static List latestList = new ArrayList();

    public static void setLatestList(List list) {
        MirrorLogger.info3("jdoe","updateLastedList"+list);
        AudioAppListCache.latestList = list;
    }
}
