/*
 * Reports to a remote client which installed packages match a name filter. The singleton registers
 * itself as an app listener when it is constructed. After update sets the filter, client id and
 * session id and sends the first report, each change to the app list sends the list again. The
 * report joins the matching non-work-profile package names, each followed by ";", and goes to the
 * client id through the cast server when connected. onPackageRemoved clears all three values when
 * the removed package equals the client id, and reports stop until update is called again.
 */
package app.share2;

import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.message.SimpleEventMessage;

import java.util.ArrayList;

import app.lyra3.LyraManager;

public class InstalledPackageReporter implements ThirdAppManager.AppListener {

    public String clientId;
    public String packageFilter;
    public long sessionId;

    public InstalledPackageReporter() {
        ThirdAppManager.getInstance().addListener(this);
    }

    private static class SingletonHolder {
        private static final InstalledPackageReporter instance = new InstalledPackageReporter();
    }

    public static InstalledPackageReporter getInstance() {
        return InstalledPackageReporter.SingletonHolder.instance;
    }

    @Override
    public void onChanged() {
        // With no filter set, app-list changes send nothing.
        if (packageFilter != null) {
            ArrayList<ThirdAppManager.AppInfo> infoList = ThirdAppManager.getInstance().getAppInfos();
            StringBuilder packageList = new StringBuilder();

            for(ThirdAppManager.AppInfo info : infoList) {
                if(!info.isWorkProfile() && isPackageSelected(info.packageName.toString())) {
                    packageList.append(info.packageName.toString());
                    packageList.append(";");
                }
            }

            LyraManager lyraManager = LyraManager.getInstance();
            if (lyraManager != null && lyraManager.isConnected()) {
                lyraManager.getCastServer().sendMessageInternal(SimpleEventMessage.generateTalviLinPackageListInstalledMessage(packageList.toString(), sessionId), clientId, true);
            }
        }
    }

    public final boolean isPackageSelected(String packageName) {
        if (packageFilter == null) return false;
        // Exact match against each name in the filter string, whatever separates the names.
        for (String name : packageFilter.split("[^\\w.]+")) {
            if (name.equals(packageName)) return true;
        }
        return false;
    }

    public void onPackageRemoved(String packageName) {
        if (packageName != null && packageName.equals(clientId)) {
            packageFilter = null;
            clientId = null;
            sessionId = 0;
        }
    }

    /**
     * Sends a report at once with the new values, without waiting for the next app-list change.
     */
    public void update(String packageFilter, String clientId, long sessionId) {
        this.packageFilter = packageFilter;
        this.clientId = clientId;
        this.sessionId = sessionId;
        onChanged();
    }
}
