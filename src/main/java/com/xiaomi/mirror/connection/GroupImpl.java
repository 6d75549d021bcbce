/*
 * Represents one group as its group info plus a set of member terminals and a membership state
 * (idle, joining or joined). Equality and hashing follow the group info alone. Two groups with
 * equal info are therefore equal whatever their members or state.
 */
package com.xiaomi.mirror.connection;

import android.text.TextUtils;
import android.util.ArraySet;

import androidx.annotation.Nullable;

import com.xiaomi.mirror.Group;
import com.xiaomi.mirror.GroupInfoImpl;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Terminal;

import java.util.ArrayList;
import java.util.List;

public class GroupImpl implements Group {
    public static final String TAG = "GroupImpl";
    public static final int STATE_IDLE = 0;
    public static final int STATE_JOINING = 1;
    public static final int STATE_JOINED = 2;
    public GroupInfoImpl mGroupInfo;
    public ArraySet<Terminal> mTerminals = new ArraySet<>();
    public int mState = STATE_IDLE;

    public GroupImpl(GroupInfoImpl groupInfo) {
        this.mGroupInfo = groupInfo;
        // Each new group starts with the local device's own terminal as a member, taken from the
        // ConnectionManagerImpl singleton.
        mTerminals.add(ConnectionManagerImpl.get().myTerminal());
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    @Override
    public List<Terminal> getTerminals() {
        // Builds a fresh list on each call, so callers can change it without altering the member
        // set.
        return new ArrayList<>(mTerminals);
    }

    @Override
    public GroupInfoImpl getGroupInfo() {
        return mGroupInfo;
    }

    @Override
    public void addTerminal(Terminal terminal) {
        // Null terminals and those with a null or empty id are logged and ignored. A terminal
        // equal to an existing member is absorbed by the set.
        if (terminal == null || TextUtils.isEmpty(terminal.getId())) {
            Logs.e(TAG, "addTerminal null id. " + terminal);
            return;
        }
        mTerminals.add(terminal);
    }

    @Override
    public void removeTerminal(Terminal terminal) {
        mTerminals.remove(terminal);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Group)) {
            return false;
        }

        return mGroupInfo.equals(((Group)obj).getGroupInfo());
    }

    @Override
    public int hashCode() {
        return mGroupInfo.hashCode();
    }
}
