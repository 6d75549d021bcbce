/*
 * Immutable holder for a single client identifier, with a readable toString for logging.
 */
package app.idm.param;

public final class ClientInfo {
    public final String clientId;
    public ClientInfo(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String toString() {
        return "ClientInfo{" +
                "clientId='" + clientId + '\'' +
                '}';
    }
}
