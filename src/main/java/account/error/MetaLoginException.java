/*
 * Server error from a login step that says whether a retry may succeed and can also carry detail
 * text and MetaLoginData.
 */
package account.error;

import com.xiaomi.accountsdk.account.data.MetaLoginData;

public class MetaLoginException extends ServerException {
    public final boolean retryable;
    public String errorDetail;
    public MetaLoginData metaLoginData;

    /**
     * errorDetail and metaLoginData start null and are set through the setters below.
     */
    public MetaLoginException(int code, String desc, boolean retryable) {
        super(code, desc);
        this.retryable = retryable;
    }

    /**
     * Returns this so a throw site can attach detail and login data in one chained expression.
     */
    public MetaLoginException setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
        return this;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public MetaLoginData getMetaLoginData() {
        return metaLoginData;
    }

    public MetaLoginException setMetaLoginData(MetaLoginData metaLoginData) {
        this.metaLoginData = metaLoginData;
        return this;
    }
}
