package relaydata;

import android.net.Uri;
import java.util.ArrayList;

/** An app's relay intent, parsed from a relay bundle by RelayUtils.parseIntentBundle. */
public class AppIntentRelayData {
    public ArrayList<String> targetPkgs;
    public String description;
    public Uri uri;
    public String packageName;
    public int pid;
    public String signature;
}
