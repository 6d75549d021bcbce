/*
 * Checked exception carrying the SNSBindParameter found after login; SnsLoginTask.start clears the
 * static copy before throwing this.
 */
package sns.auth;

import com.xiaomi.passport.snscorelib.internal.entity.SNSBindParameter;

public class BindRequiredException extends SnsException {
    public final SNSBindParameter bindParameter;
    public BindRequiredException(SNSBindParameter bindParameter) {
        this.bindParameter = bindParameter;
    }
}
