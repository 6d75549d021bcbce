/*
 * Turns a log tag into an opaque form: "#", a hex-style encoding of the tag keyed by the current
 * time, "#tag=", a value derived from that same time, and a closing "#". The result is cached per
 * tag, so each tag keeps its first encoding for the life of the process.
 */
package app.log;

import android.text.TextUtils;

import java.util.HashMap;

public abstract class TagCodec {
   public static HashMap tagCache = new HashMap();

   public static String getEncodedTag(String tag) {
      // Because LogConfig.isDisabled returns false, only a null or empty tag is returned unchanged
      // here.
      if (LogConfig.isDisabled() && LogConfig.isDebugEnabled() || TextUtils.isEmpty(tag)) {
         return tag;
      } else if (tagCache.containsKey(tag)) {
         return (String)tagCache.get(tag);
      } else {
         try {
            long now = System.currentTimeMillis();
            StringBuilder builder = new StringBuilder();
            builder.append("#");
            builder.append(hexXorEncode(tag, String.valueOf(now)));
            builder.append("#tag=");
            long shifted = now << 2;
            builder.append(shifted - 10016L);
            builder.append("#");
            String encoded = builder.toString();
            tagCache.put(tag, encoded);
            return encoded;
         } catch (Exception e) {
            // On failure the empty string is returned and nothing is cached, so the next call for
            // this tag tries again.
            return "";
         }
      }
   }

   // Adds each byte to a key byte taken from the end of the key and writes the sum's nibbles with a shuffled hex alphabet.
   public static String hexXorEncode(String text, String key) {
      char[] alphabet = "0a1b2c34567d8e9f".toCharArray();
      byte[] textBytes = text.getBytes();
      byte[] keyBytes = key.getBytes();
      StringBuilder builder = new StringBuilder(textBytes.length * 2);

      for (int i = 0; i < textBytes.length; i++) {
         int textByte = textBytes[i];
         // Key bytes are taken from the last one backwards and wrap around. The sum is masked to
         // two nibbles, so negative bytes still index the alphabet; for example, text byte 65 plus
         // key byte 48 gives 113, nibbles 7 and 1, written as "4a".
         int keyByte = keyBytes[keyBytes.length - i % keyBytes.length - 1];
         builder.append(alphabet[(textByte + keyByte & 240) >> 4]);
         builder.append(alphabet[textByte + keyByte & 15]);
      }

      return builder.toString();
   }
}
