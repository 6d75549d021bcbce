package com.xiaomi.mirror.relay;

import android.graphics.Bitmap;

/**
 * Icon for a relayed app. updateIcon sets the bitmap, name and info together, while
 * updateIconBitmap changes only the bitmap.
 */
public interface IRelayAppIcon {

    /**
     * 隐藏Mirror icon
     *
     * @hide
     */
    void hideIcon();

    /**
     * 展示Mirror icon
     *
     * @hide
     */
    void showIcon();

    /**
     * 修改应用icon
     *
     * @hide
     * @param processName 进程名称
     * @param bitmap     传进来icon
     * @param app        app名称
     * @param icoInfo    图标信息
     */
    void updateIcon(String processName, Bitmap bitmap, String app, String icoInfo);

    /**
     * 修改应用icon
     *
     * @hide
     * @param processName 进程名称
     * @param bitmap      传进来icon
     */
    void updateIconBitmap(String processName, Bitmap bitmap);

    /**
     * 更新icon的点击事件
     *
     * @param runnable 事件
     */
    void updateClickEvent(Runnable runnable);
}
