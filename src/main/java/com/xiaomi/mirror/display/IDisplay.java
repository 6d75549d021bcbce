package com.xiaomi.mirror.display;

import com.xiaomi.mirror.Terminal;

/**
 * 投屏画面接口
 */
public interface IDisplay {

    /**
     * 打开投屏画面，回调当画面就绪且成功打开的消息
     *
     * @param callBack 打开的结果回调
     * @param terminal 目标设备
     */
    void open(DisplayCallBack callBack, Terminal terminal);

    /**
     * 关闭这张画面
     *
     * @return 成功关闭为true，失败为false
     */
    boolean close();

    /**
     * 重新打开投屏画面
     *
     * @return 成功重新打开为true, 失败为false
     */
    boolean reopen(DisplayCallBack callBack, Terminal terminal);

    /**
     * 销毁这张画面
     */
    void destroy();

    /**
     * 获取该画面的DisplayConfig
     */
    DisplayConfig getConfig();

    /**
     * 获取投屏画面的端口
     */
    int getPort();

    /**
     * 获取投屏画面对应的虚拟屏幕ID
     *
     * @return 虚拟屏ID
     */
    int getScreenId();

    /**
     * 获取投屏画面在系统中绑定的displayId
     *
     * @return displayId
     */
    int getDisplayId();

    /**
     * Receives the display once it is ready after open or reopen, so the caller can read its
     * config, port and ids.
     */
    interface DisplayCallBack {
        void onDisplayReady(IDisplay iDisplay);
    }
}
