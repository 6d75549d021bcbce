package lexicon;

/**
 * One dictionary line: the word as written, the word without its last character (the match
 * target), the value or section key it belongs to, and whether it is in use.
 */
public class LexiconEntry {
    public final String key;
    public final String target;
    public final String value;
    public final boolean enabled;

    public LexiconEntry(String key, String target, String value, boolean enabled) {
        this.key = key;
        this.target = target;
        this.value = value;
        this.enabled = enabled;
    }
}
