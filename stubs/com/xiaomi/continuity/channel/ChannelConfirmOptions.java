// Stand-in for the connection service SDK's answer to a channel request (ChannelConfirmOptions): the
// loopback service asks for no input code, so only the user data is kept.
package com.xiaomi.continuity.channel;

public class ChannelConfirmOptions {
    private final byte[] userData;

    public ChannelConfirmOptions(String inputCode, byte[] userData) {
        this.userData = userData;
    }

    public byte[] getUserData() {
        return userData;
    }
}
