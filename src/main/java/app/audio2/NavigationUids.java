/*
 * Provides the navigation route's sets: the uids of the configured navigation apps, or {0} when
 * none resolves, and the three usages this route mixes, which are media, navigation guidance and
 * voice communication.
 */
package app.audio2;

import android.media.AudioAttributes;

import com.xiaomi.mirror.MirrorLogger;

import java.util.HashSet;
import java.util.Set;

public abstract class NavigationUids {
    public static Set getNavigationInitUids() {
        Set navigationUids = MixRuleManager.getNavigationUids();
        MirrorLogger.info3("MixRuleManager", "NAVIGATION.INIT_UID set = " + navigationUids);
        return navigationUids;
    }

    public static final Set getNavigationAppUids() {
        return new HashSet() {
            {
                add(AudioAttributes.USAGE_MEDIA);
                add(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);
                add(AudioAttributes.USAGE_VOICE_COMMUNICATION);
            }
        };
    }
}
