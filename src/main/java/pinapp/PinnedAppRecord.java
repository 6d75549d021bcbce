package pinapp;

/** One app that the phone's dist-data list allows to be pinned: catalog id, package, version. */
public class PinnedAppRecord {
    private final String appId;
    private final String packageName;
    private final String version;

    public PinnedAppRecord(String appId, String packageName, String version) {
        this.appId = appId;
        this.packageName = packageName;
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return "PinnedAppRecord{" + appId + ", " + packageName + ", " + version + "}";
    }
}
