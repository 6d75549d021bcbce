/*
 * AuthCredential with a fixed display name; saveCredential fills it from the provider's getLabel.
 */
package sns.auth;

public abstract class NamedCredential extends AuthCredential {
    public final String displayName;

    public NamedCredential(String providerName, String name, String serviceId) {
        super(providerName, serviceId);
        this.displayName = name;
    }
}
