/*
 * Wraps outgoing messages in OutgoingMessage builders and submits them. A message goes either to
 * one device id, optionally with a reply callback, or to a list of device names. For a list, names
 * are first resolved to the ids of devices that LyraManager reports as connected. Subclasses
 * supply send for Typed messages.
 */
package app.lyra;

import app.lyra3.LyraManager;

import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lyra.message.OutgoingMessage;

public abstract class MessageSender {
    public abstract void send(Typed typed);

    public static void sendWithCallback(Message message,String deviceId , ReplyCallback callback){
        new OutgoingMessage.Builder()
                .message(message)
                .deviceId(deviceId)
                .sendTask(callback)
                .build()
                .submit();
    }

    public static void send(Message message, String deviceId){
        new OutgoingMessage.Builder()
                .message(message)
                .deviceId(deviceId)
                .build()
                .submit();
    }

    /**
     * @param message 待发送的消息
     * @param deviceIds 目标设备列表
     **/
    public static void sendToDevices(Message message, List deviceIds, long... expireTimeMillis){

        // Names are mapped to ids here; only reachable devices get the message, and each one gets
        // its own OutgoingMessage.
        List<String> reachableDeviceIds = filterReachableDevices(deviceIds);
        reachableDeviceIds.forEach(id -> {
            OutgoingMessage.Builder builder = new OutgoingMessage.Builder()
                    .message(message)
                    .deviceId(id);
            // Only the first optional value is used, and it is set as the sequence id; when none
            // is given, no sequence id is set.
            if (expireTimeMillis.length > 0) {
                builder.sequenceId(expireTimeMillis[0]);
            }
            builder.build().submit();
        });

        //pending devices
        List remainDevices = getPendingDevices(deviceIds);
        remainDevices.forEach(new Consumer<Terminal>(){


            @Override
            public void accept(Terminal terminal){
                
            }
        });
    }

    public static List getPendingDevices(List deviceIds) {
        List remainDevices = new ArrayList();


        return remainDevices;
    }

    /**
     * 先尝试 MyDevice，再 connectedDevice
     */
    public static List filterReachableDevices(List deviceIds) {
        List reachableDeviceIds = new ArrayList();
        RemoteDevice myDevice = LyraManager.getInstance().getDeviceRegistry().getTerminal();
        RemoteDevice connectedDevice = app.lyra3.LyraManager.getInstance().getConnectedDevice();
        // Both checks run for each entry, so a name matching both devices adds both ids; null
        // entries and disconnected devices are skipped. Example: ["car"] with a connected registry
        // terminal named "car" yields that terminal's id.
        for (String deviceId : (List<String>) deviceIds) {
            if (deviceId!=null
                    && myDevice!=null
                    && deviceId.equals(myDevice.getName())
                    && myDevice.isConnected()){
                reachableDeviceIds.add(myDevice.getId());
            }
            if (deviceId!=null
                    && connectedDevice!=null
                    && deviceId.equals(connectedDevice.getName())
                    && connectedDevice.isConnected()){
                reachableDeviceIds.add(connectedDevice.getId());
            }
        }
        return reachableDeviceIds;
    }
}
