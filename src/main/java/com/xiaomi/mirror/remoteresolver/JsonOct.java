/*
 * Holds one message body as a parsed JSON object plus the binary bytes that follow it; the decoder
 * produces it and the encoder writes it out.
 */
package com.xiaomi.mirror.remoteresolver;

import io.netty.buffer.ByteBuf;

import org.json.JSONObject;

public class JsonOct {
    public static final String HEADER_X_MIUIPLUS_JSON_LENGTH = "x-miuiplus-json-length";

    public static final String MIME_TYPE_JSON_OCT = "application/x.miuiplus.json+oct";

    public final JSONObject mJson;
    public final ByteBuf mBuf;

    public JsonOct(JSONObject json, ByteBuf buf) {
        mJson = json;
        // Takes its own reference, dropped only in finalize, so the caller keeps the reference it
        // passed in.
        mBuf = buf.retain();
    }

    @Override
    public void finalize() throws Throwable {
        mBuf.release();
        super.finalize();
    }

    public ByteBuf getBuf() {
        return mBuf;
    }

    public JSONObject getJson() {
        return mJson;
    }
}
