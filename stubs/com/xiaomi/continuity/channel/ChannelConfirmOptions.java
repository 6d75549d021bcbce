// Stand-in for the connection service SDK's answer to a channel request (ChannelConfirmOptions).
package com.xiaomi.continuity.channel;

public class ChannelConfirmOptions {
    private final String inputCode;
    private final byte[] userData;

    public ChannelConfirmOptions(String inputCode, byte[] userData) {
        this.inputCode = inputCode;
        this.userData = userData;
    }

    public String getInputCode() {
        return inputCode;
    }

    public byte[] getUserData() {
        return userData;
    }
}
