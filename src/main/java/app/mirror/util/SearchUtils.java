/*
 * Converts text into full pinyin and its initials for search matching, using the miuix Chinese
 * pinyin converter. It returns a two-element array, full pinyin then short pinyin. It returns null
 * for empty, whitespace-only or untokenized input.
 */
package app.mirror.util;

import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.ArrayList;
import java.util.Iterator;

import miuix.pinyin.utilities.ChinesePinyinConverter;

public abstract class SearchUtils {
    public static String[] getPinyinAndShortPinyin(String source) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        // Trimming before the second emptiness check makes whitespace-only input return null too.
        source = source.trim();
        if (TextUtils.isEmpty(source)) {
            return null;
        }

        StringBuilder pinyin = new StringBuilder();
        StringBuilder shortPinyin = new StringBuilder();
        ArrayList<ChinesePinyinConverter.Token> tokens = ChinesePinyinConverter.getInstance(Mirror.getApp()).get(source);
        if (tokens == null || tokens.isEmpty()) {
            return null;
        }
        Iterator<ChinesePinyinConverter.Token> iterator = tokens.iterator();

        while (iterator.hasNext()) {
            ChinesePinyinConverter.Token token = iterator.next();
            MirrorLogger.info3("SearchUtils", "getPinyinAndShortPinyin " + " source " + token.source + " target " + token.target);
            pinyin.append(token.target);
            // Each token adds its whole target to the full form and its first character to the
            // short form; for example, targets ab and cd give abcd and ac.
            shortPinyin.append(token.target.charAt(0));
        }

        return new String[]{pinyin.toString(), shortPinyin.toString()};
    }
}
