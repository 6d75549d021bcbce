/*
 * Thrown when login needs a verification code; it keeps the login data, the verify ticket and the
 * verify URL, all set once in the constructor.
 */
package account.error;

import com.xiaomi.accountsdk.account.data.MetaLoginData;

public class VerificationNeededException extends Exception {
    public final MetaLoginData metaLoginData;
    public final String verifyTicket;
    public final String verifyUrl;

    public VerificationNeededException(MetaLoginData metaLoginData, String verifyTicket,
                                       String verifyUrl) {
        // The message is fixed, so callers must read the fields for the specifics.
        super("Need verification code");

        this.metaLoginData = metaLoginData;
        this.verifyTicket = verifyTicket;
        this.verifyUrl = verifyUrl;
    }

    public MetaLoginData getMetaLoginData() {
        return metaLoginData;
    }

    public String getVerifyTicket() {
        return verifyTicket;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }
}
