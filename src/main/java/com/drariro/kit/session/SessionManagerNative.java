/*
 * Declares the Java side of native session calls: joining and leaving a session, listing its
 * members, adding or removing a change callback by session id, and sending tagged bytes to a
 * member picked by ndid and pi. Values beyond the int return, such as the caller's own ndid or the
 * member array, come back through OutPut holders.
 */
package com.drariro.kit.session;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drariro.base.utils.OutPut;

import sdk.core.base.util.BackgroundExecutor;

@Keep
public class SessionManagerNative {

    public native int joinSession(@NonNull String sessionId, @NonNull String pi,
                                  @Nullable JoinSessionParam param,
                                  @NonNull /* OUT */OutPut<String> selfNdid);
    public native int leaveSession(@NonNull String sessionId);
    public native int getSessionMembers(@NonNull String sessionId,
                                        @NonNull /* OUT */OutPut<SessionMember[]> outMembers);
    public native int subscribeSessionChangeCallback(@NonNull String sessionId,
                                                     @NonNull SessionChangeCallback callback);
    public native int unsubscribeSessionChangeCallback(@NonNull String sessionId);
    public native int sendData(@NonNull String sessionId,
                               @NonNull String targetNdid,
                               @NonNull String targetPi,
                               @NonNull String tag,
                               @NonNull byte[] data);
    public native void destructor();

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // The destructor is queued on BackgroundExecutor instead of being called here; the method
        // reference captures this, so the object stays reachable until that task runs.
        BackgroundExecutor.execute(this::destructor);
    }
}
