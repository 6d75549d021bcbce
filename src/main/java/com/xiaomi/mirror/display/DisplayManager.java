package com.xiaomi.mirror.display;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.Terminal;

/**
 * 镜像投屏对外提供的投屏管理接口
 */
public interface DisplayManager {
    /**
     * 打开设备对应的投屏画面
     *
     * @param config   投屏配置
     * @param terminal 目标设备
     * @param callBack 打开的结果回调
     */
    void openDisplay(@NonNull DisplayConfig config, @NonNull Terminal terminal, IDisplay.DisplayCallBack callBack);

    /**
     * 关闭指定设备对应的投屏画面
     *
     * @param terminal           设备
     * @return 成功关闭为true，失败为false
     */
    boolean closeDisplay(@NonNull Terminal terminal, int closeOverScreen);

    /**
     * 获取当前设备的投屏配置
     *
     * @param terminal 目标设备
     * @return 获取到的投屏配置
     */
    DisplayConfig getDisplayConfig(@NonNull Terminal terminal, int selectedDuration);

    /**
     * 释放投屏管理器占用资源并退出
     */
    void shutdown();
}
