// Stand-in for the OS vendor framework's account change callback (miui.accounts.MiuiOnAccountsUpdateListener).
package miui.accounts;

import android.accounts.Account;
import android.os.Bundle;

public interface MiuiOnAccountsUpdateListener {
    void onPreAccountUpdated(Account account, int type, Bundle extras);

    void onPostAccountUpdated(Account account, int type, Bundle extras);
}
