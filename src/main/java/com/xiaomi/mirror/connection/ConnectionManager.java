/*
 * Declares the group operations a device can perform. As a guest it joins a group or cancels a
 * pending join; as owner it accepts or rejects a guest. It can also list and leave joined groups,
 * expose the local terminal, and open a Connection to a group member from a ConnectionRequest.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.Group;
import com.xiaomi.mirror.GroupInfo;
import com.xiaomi.mirror.Terminal;

import java.io.IOException;
import java.util.List;

public interface ConnectionManager {

    /**
     * 通过作为群客，尝试加入一个群
     */
    public int join(GroupInfo groupInfo);

    /**
     * 通过作为群客，放弃加入一个正在加入中的群
     */
    public void cancelJoin(GroupInfo advertiserGroupInfo);

    /**
     * 通过作为群主，处理群客的入群请求
     * @param group, 当前群
     * @param terminal, 群客
     */
    void acceptJoin(Group group, Terminal terminal);

    /**
     * Owner-side counterpart of acceptJoin that refuses the given guest for the group.
     */
    public void rejectJoin(Group group, Terminal terminal);

    /**
     * 获得当前加入的所有群
     */
    public List<Group> getCurrentGroups();

    /**
     * 退出指定群
     */
    public int exit(Group group);

    /**
     * 获得自己的terminal代表
     */
    public Terminal myTerminal();

    /**
     * 向群内某一台设备申请建立连接
     */
    public Connection requestConnection(ConnectionRequest connectionRequest) throws IOException;

    public interface ActionCallback {
        void onSuccess();

        void onFailure(int reason);
    }
}
