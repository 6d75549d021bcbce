/*
 * Abstract base credential holding the provider name and service id, both fixed at construction.
 */
package sns.auth;

/**
 * 存放授权信息，用于跟服务器进行交互。
 */
public abstract class AuthCredential {
    public final String providerName;
    public final String serviceId;

    public AuthCredential(String providerName, String serviceId) {
        this.providerName = providerName;
        this.serviceId = serviceId;
    }
}
