/*
 * Credential whose authCode is the token a provider's auth flow returned; loginWithCredential
 * sends it on to login.
 */
package sns.auth;

/**
 * 封装了authCode.
 */
public class AuthCodeCredential extends NamedCredential {
    public final String authCode;

    public AuthCodeCredential(String providerName, String name, String authCode, String serviceId) {
        super(providerName, name, serviceId);
        this.authCode = authCode;
    }
}
