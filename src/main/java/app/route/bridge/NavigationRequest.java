/*
 * Holds an outgoing navigation request and flattens it into a Bundle whose keys the receiving side
 * reads by name.
 */
package app.route.bridge;

import game.errorcodes.RequestType;

import android.os.Bundle;

public class NavigationRequest {
    public RequestType type;
    public String messageJson;
    public int requestId;

    public NavigationRequest(RequestType type, String messageJson, int requestId) {
        this.type = type;
        this.messageJson = messageJson;
        this.requestId = requestId;
    }

    /**
     * type must be non-null by this point, since its code is read unconditionally.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("mRequestType",type.getCode());
        bundle.putString("mRequestMessageJsonStr",messageJson);
        bundle.putInt("mRequestId",requestId);
        return bundle;
    }
}
