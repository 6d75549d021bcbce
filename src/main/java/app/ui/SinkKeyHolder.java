/*
 * Holds process-wide ECDH key-exchange state for the receiving side. parseKeys decodes a peer's
 * public key from JSON on a named background task, generates a fresh local key pair, derives the
 * shared session secret and sends the local public key back over the same channel. A session
 * secret of 32 or more bytes is split into a 16-byte key and a 16-byte IV by getKey and getIv. All
 * fields are static and unsynchronized, so every caller shares one state.
 */
package app.ui;

import android.util.Log;

import app.lyra3.LyraManager;
import app.json.GsonParser;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.relay.EcdhKeyExchanger;
import com.xiaomi.mirror.relay.KeyData;

import java.util.Arrays;

public abstract class SinkKeyHolder {
    private static final String TAG = "SinkKeyHolder";
    /**
     * Encoded local public key, replaced by initKeyHolder each time a new pair is generated;
     * replyPubEncoded sends nothing while it is null.
     */
    public static byte[] pubEncoded;

    public static EcdhKeyExchanger keyHolder;
    /**
     * Shared secret derived from the peer's key; null means no exchange has completed, which is
     * what hasKeys reports.
     */
    public static byte[] sessionKey;

    public static boolean hasKeys() {
        return sessionKey != null;
    }

    public static void clearKeys() {
        sessionKey = null;
    }

    public static byte[] getKey() {
        // Secrets shorter than 32 bytes give null rather than a partial value, e.g. a 24-byte
        // secret yields neither a key nor an IV.
        if (sessionKey != null && sessionKey.length >= 32) {
            return Arrays.copyOfRange(sessionKey, 0, 16); // 前16字节为key
        }
        return null;
    }

    public static byte[] getIv() {
        if (sessionKey != null && sessionKey.length >= 32) {
            return Arrays.copyOfRange(sessionKey, 16, 32); // 后16字节为iv
        }
        return null;
    }

    public static void parseKeys(Channel channel, String keysInfo) {
        Log.d(TAG, "parseKeys");
        Mirror.runNamedTask(
                "SinkKeyHolder::parseKeys",
                () -> {
                    KeyData keyData = (KeyData) new GsonParser().fromJson(keysInfo, KeyData.class);
                    // 使用收到的公钥更新本地SessionKey
                    if (keyData != null && channel != null) {
                        // A new key pair is generated for every received key, so the reply sent
                        // below carries the public key that matches the secret derived on the next
                        // line.
                        initKeyHolder();
                        sessionKey = keyHolder.deriveSharedSecret(keyData.keyBytes);
                        replyPubEncoded(channel);
                    }
                });
    }


    // 向对端发送密钥交换的响应报文
    public static void replyPubEncoded(Channel channel) {
        if (channel != null && pubEncoded != null) {
            SimpleEventMessage eventMsg = new SimpleEventMessage();
            eventMsg.event = 23;

            KeyData keyData = new KeyData();
            keyData.keyBytes = pubEncoded;
            eventMsg.strValue = new GsonParser().toJson(keyData);

            LyraManager lyraInstance = LyraManager.getInstance();
            // When the Lyra manager is missing or unavailable the reply is dropped without a log
            // entry.
            if (lyraInstance != null && lyraInstance.isAvailable()) {
                lyraInstance.sendMessage(channel,eventMsg);
            }
        } else {
            Log.d(TAG, "replyPubEncoded failed");
        }
    }

    public static void initKeyHolder() {
        // The exchanger object is created once and reused; only its key pair is replaced on each
        // call.
        if (keyHolder == null) {
            keyHolder = new EcdhKeyExchanger();
        }
        keyHolder.generateKeyPair();
        pubEncoded = keyHolder.getPublicKeyEncoded();
    }
}
