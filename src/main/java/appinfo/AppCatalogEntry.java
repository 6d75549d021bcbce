package appinfo;

import android.graphics.drawable.Drawable;

/**
 * One app of the cross-device app catalog, as AppMetaHelper builds it: catalog id, label, Android
 * package, the matching Windows package, icon URI and icon, and whether it supports handoff.
 */
public class AppCatalogEntry {
    private final int id;
    private final String label;
    private final String packageName;
    private final String winPackageName;
    private final String iconPath;
    private final Drawable icon;
    private final boolean supportHandoff;

    public AppCatalogEntry(int id, String label, String packageName, String winPackageName, String iconPath,
                           Drawable icon, boolean supportHandoff) {
        this.id = id;
        this.label = label;
        this.packageName = packageName;
        this.winPackageName = winPackageName;
        this.iconPath = iconPath;
        this.icon = icon;
        this.supportHandoff = supportHandoff;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getWinPackageName() {
        return winPackageName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSupportHandoff() {
        return supportHandoff;
    }
}
