package app.intent;

import android.app.Activity;
import android.content.Intent;

import app.nativepage.NativePageInfo;

import java.util.Map;

/**
 * 组装 NativeApp 对应的 Intent
 */
public interface IntentFactory {

    /**
     * @param context    组装 Intent 所在的进程的上下文
     * @param pageInfo   待组装页面所在 APP 信息
     * @param attributes 待组装页面的自定义附加信息
     */
    Intent createIntent(Activity context, NativePageInfo pageInfo,
                               Map<String, String> attributes);
}
