package relaydata;

import android.net.Uri;

/**
 * An office file to relay, parsed from a relay bundle by RelayUtils.parseFileBundle. targetPkg is
 * the package of the provider that serves fileUri.
 */
public class FileRelayData {
    public Uri fileUri;
    public String downloadPath;
    public String targetPkg;
    public int progressType;
    public String progressString;
    public int progressInt;
    public int officeType;
    public String packageName;
    public int pid;
}
