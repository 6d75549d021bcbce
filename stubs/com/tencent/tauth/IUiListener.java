// Stand-in for the QQ sign-in SDK's result listener (com.tencent.tauth.IUiListener): a sign-in service
// is not rebuilt, so the only answer it ever gets is a cancel.
package com.tencent.tauth;

public interface IUiListener {
    default void onCancel() {
    }
}
