package relaydata;

import java.util.ArrayList;

/** A browser page to relay, parsed from a relay bundle by RelayUtils.parseBrowserBundle. */
public class BrowserRelayData {
    public String url;
    public int urlType;
    public String cookie;
    public ArrayList<String> targetPkgs;
    public String packageName;
    public int pid;
}
