/*
 * Callback contract for a status change, a text message, an integer code with a DistDataClient,
 * and a count value with title and item lists.
 */
package callback.listener;

import app.distdata.DistDataClient;

import java.util.List;

public interface ResultListener {
    void onStatusChanged(int status, String name, String message);

    void onMessage(String message);

    void onCode(int code, DistDataClient client);

    void onList(String countValue, List<String> titles, List<String> items);
}
