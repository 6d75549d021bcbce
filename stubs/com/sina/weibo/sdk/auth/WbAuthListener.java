// Stand-in for the Weibo sign-in SDK's result listener (com.sina.weibo.sdk.auth.WbAuthListener): a
// sign-in service is not rebuilt, so the only answer it ever gets is a cancel.
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
    default void cancel() {
    }
}
