// Stand-in for the OS vendor's consent (CTA) SDK helper (b2.CtaHelper): the policy pages are named by
// local placeholder uris (nothing is fetched), and the agreement is kept where the app reads it:
// preferences "Mirror", key "cta_agreed" (com.xiaomi.mirror.utils.SharedPreferencesUtils.isCTAAgreed).
package b2;

import android.content.Context;
import android.net.Uri;

public class CtaHelper {
    public static Uri getPrivacyPolicyUri() {
        return Uri.parse("about:privacy_policy");
    }

    public static Uri getUserAgreementUri() {
        return Uri.parse("about:user_agreement");
    }

    /** The SDK's own bookkeeping of an agreement: none here beyond setCtaAgreed. */
    public static void onCtaAgreed(Context context) {
    }

    public static void setCtaAgreed(Context context, Boolean agreed) {
        context.getSharedPreferences("Mirror", Context.MODE_PRIVATE).edit()
                .putBoolean("cta_agreed", Boolean.TRUE.equals(agreed)).apply();
    }
}
