package keypad;

/** One key of the PIN pad: the value it enters, the label it shows and the letters under it. */
public class KeyItem {
    public String value;
    public String label;
    public String letters;
}
