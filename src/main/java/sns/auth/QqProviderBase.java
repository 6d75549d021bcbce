/*
 * Shared base that fixes the provider name "qq" for QQ providers.
 */
package sns.auth;

public abstract class QqProviderBase extends SnsProvider {
    public QqProviderBase() {
        super("qq");
    }
}
