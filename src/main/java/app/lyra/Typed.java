/*
 * Gives a message its numeric type, which MessageCenter uses to pick a sender.
 */
package app.lyra;

public interface Typed {

    int type();
}
