/*
 * Builds a relay request URI for the remote target by appending to a fixed prefix what e_2's a
 * method returns for a filled Content.
 */
package com.xiaomi.mirror.relay;

import androidx.annotation.Keep;

import d.c.b.e_2;

/**
 * 发送去关闭relay连接的消息
 */
public class CallMessageHelper {

    public static String getReleaseMsg() {
        Content content = new Content();
        content.target = "remote";
        content.operate = 1;
        return "relay://mirror:5001/request?" + new e_2().a(content);

    }

    @Keep
    public static class Content {
       public String target;
       public int operate = -1;
    }


}
