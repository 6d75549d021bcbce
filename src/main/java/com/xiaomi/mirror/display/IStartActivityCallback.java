package com.xiaomi.mirror.display;

/**
 * 投屏端获取到被投屏端应用是否成功启动接口
 */
public interface IStartActivityCallback {


    /**
     * 接收被投屏端传来的task和display信息
     * @param taskId 启动的被投屏端应用taskId
     * @param displayId 启动的被投屏端应用的displayId
     */
    void onActivityStarted(int taskId, int displayId);
}
