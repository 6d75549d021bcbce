/*
 * Process-wide holder, created lazily through the nested InstanceHolder class, for the package
 * names the audio strategy treats as running on the sub screen. getPkgs returns the live set
 * itself, so callers such as the scene 8 handling in PhoneAudioSyncStrategy remove entries through
 * its iterator.
 */
package app.audio2;

import com.xiaomi.mirror.MirrorLogger;

import java.util.HashSet;
import java.util.Set;

public class SubPkgHelper {
    public abstract static class InstanceHolder {
        public static final SubPkgHelper INSTANCE = new SubPkgHelper();
    }

    public static SubPkgHelper getInstance() {
        return SubPkgHelper.InstanceHolder.INSTANCE;
    }

    public final Set pkgs = new HashSet();

    public void addPkg(String pkg) {
        MirrorLogger.i("SubHelper", "add pkg" + pkg);
        pkgs.add(pkg);
    }

    public void clear() {
        MirrorLogger.i("SubHelper", "clear");
        pkgs.clear();
    }

    public Set getPkgs() {
        MirrorLogger.i("SubHelper", "getCurrentPkgNameInSub" + pkgs);
        return pkgs;
    }

    public void removePkg(String pkg) {
        MirrorLogger.i("SubHelper", "removePkg pkg" + pkg);
        pkgs.remove(pkg);
    }

}
