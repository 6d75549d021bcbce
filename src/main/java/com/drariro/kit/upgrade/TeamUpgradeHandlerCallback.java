/*
 * Callback passed to joinAsHandler, mirroring TeamUpgradeHandler's check, start and cancel
 * operations but reporting outcomes as a Result or an int.
 */
package com.drariro.kit.upgrade;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.drariro.base.itf.Result;

@Keep
public interface TeamUpgradeHandlerCallback {

    @NonNull
    Result<UpgradeInfo[]> onCheckUpgrade(@NonNull String[] appIdentifies);
    int onStartUpgrade(@NonNull String[] appIdentifies);
    int onCancelUpgrade(@NonNull String appIdentify);
}
