/*
 * Gives a service a quiet period after a deliberate client disconnect: clientSilenceDisconnect
 * records the time and then disconnects, and inSilence reports true for the following 10 seconds.
 */
package com.xiaomi.mirror.connection.idm;

import java.util.HashMap;
import java.util.Map;

public class SilenceControl {
    /**
     * Maps a service id to its disconnect time in milliseconds; an entry is removed only when
     * inSilence finds that it has expired.
     */
    public static final Map<String, Long> sClientSilenceMap = new HashMap<>();

    public static void clientSilenceDisconnect(IDMManager manager, IDMClientService.Stub client) {
        if (manager == null || client == null) {
            return;
        }
        // The time is recorded before the disconnect call, so inSilence already reports true while
        // the disconnect is running.
        sClientSilenceMap.put(client.getServiceId(), System.currentTimeMillis());
        manager.apiClientDisconnectBasic(client);
    }

    public static boolean inSilence(String serviceId) {
        Long silence = sClientSilenceMap.get(serviceId);
        if (silence != null) {
            long now = System.currentTimeMillis();
            // Example: after a disconnect at t=1000 ms, a check at 9000 ms is in silence, while a
            // check at 11000 ms is not (the difference is exactly 10000) and removes the entry.
            if (now - silence < 10000) {
                return true;
            }
            sClientSilenceMap.remove(serviceId);
        }
        return false;
    }
}
