/*
 * Splits a protobuf ByteString into two 16-byte arrays held in a raw Pair.
 */
package appinfo;

import android.util.Pair;

import com.google.protobuf.ByteString;

import java.util.Arrays;

public abstract class BytePairUtils {

    /**
     * 把一个i_2分成两个字节数组，不校验信息的合法性
     *
     * @param data 信息
     * @return 解析成功则返回解析结果，否则为null
     */
    public static Pair splitPair(ByteString data) {
        // Null input or fewer than 32 bytes gives null, and bytes after the 32nd are ignored, so a
        // 40-byte input yields bytes 0–15 and 16–31.
        if (data != null) {
            byte[] bytes = data.toByteArray();
            if (bytes != null && bytes.length >= 32) {
                return new Pair(Arrays.copyOfRange(bytes, 0, 16),
                        Arrays.copyOfRange(bytes, 16, 32));
            }
        }
        return null;
    }

}
