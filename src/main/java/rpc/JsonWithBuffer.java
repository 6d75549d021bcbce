/*
 * Pairs a JSON object with a binary payload and holds its own reference to the buffer from
 * construction until finalization.
 */
package rpc;

import io.netty.buffer.ByteBuf;

import org.json.JSONObject;

public class JsonWithBuffer {
    public final JSONObject json;
    public final ByteBuf buffer;
    public JsonWithBuffer(JSONObject json, ByteBuf buffer) {
        this.json = json;
        // Retained here so this holder's reference stays valid whatever the creator does with its
        // own reference.
        this.buffer = buffer.retain();
    }

    public ByteBuf getBuffer() {
        return buffer;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public void finalize() throws Throwable {
        buffer.release();
        super.finalize();
    }
}
