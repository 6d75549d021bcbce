// Stand-in for the OS vendor UI library's pinyin converter (miuix.pinyin.utilities): splits a text
// into tokens, each Han character with its toneless lower-case pinyin (through the ICU Han-Latin
// transliterator), each other run kept as it is.
package miuix.pinyin.utilities;

import android.content.Context;
import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.Locale;

public class ChinesePinyinConverter {
    private static ChinesePinyinConverter instance;
    private final Transliterator toLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;
    }

    public static synchronized ChinesePinyinConverter getInstance(Context context) {
        if (instance == null) {
            instance = new ChinesePinyinConverter();
        }
        return instance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            i += ch.length();
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                flush(run, tokens);
                Token t = new Token();
                t.type = Token.PINYIN;
                t.source = ch;
                t.target = toLatin.transliterate(ch).trim().toLowerCase(Locale.ROOT);
                tokens.add(t);
            } else {
                run.append(ch);
            }
        }
        flush(run, tokens);
        return tokens;
    }

    private static void flush(StringBuilder run, ArrayList<Token> tokens) {
        if (run.length() == 0) {
            return;
        }
        Token t = new Token();
        t.type = Token.LATIN;
        t.source = run.toString();
        t.target = t.source;
        tokens.add(t);
        run.setLength(0);
    }
}
