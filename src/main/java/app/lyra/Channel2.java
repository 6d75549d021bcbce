/*
 * Contract for a channel: its device id, channel id and type.
 */
package app.lyra;

public interface Channel2 {

    String getDeviceId();

    int getChannelId();

    int getType();

}
