package app.resource.lock;

/**
 * onMessage defaults to doing nothing, so implementers only need onResult.
 */
public interface ResourceLockCallback {

    /**
     * 接收资源锁定相关的消息
     *
     * @param key     消息类型
     * @param message 对应key的具体消息内容
     */
    default void onMessage(String key, String message) {
    }

    /**
     * 返回资源锁定结果
     *
     * @param packageNameWithActivityName 资源锁定发起方的包名+活动名
     * @param biz                         资源锁定发起方的业务类型
     * @param resource                    锁定的资源类型
     * @param result                      资源锁定结果
     */
    void onResult(String packageNameWithActivityName, String biz, String resource, String result);
}
