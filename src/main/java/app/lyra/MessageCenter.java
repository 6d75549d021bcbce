/*
 * Routes each Typed message to a MessageSender chosen by its type and hands the message over for
 * sending.
 */
package app.lyra;

import com.xiaomi.mirror.MirrorLogger;

import lyra.message.LyraMessageSender;

public class MessageCenter{
    public static abstract class InstanceHolder{
        public static final MessageCenter instance = new MessageCenter();

        public static MessageCenter getInstance(){
            return instance;
        }

    }

    public static MessageCenter getInstance(){
        return InstanceHolder.getInstance();
    }


    public final MessageSender getHandler(int msgType){

        // Type 1 and every other type map to the same LyraMessageSender instance, so the type does
        // not change the chosen sender.
        switch (msgType){
            case 1:
                return LyraMessageSender.getInstance();
            default:
                return LyraMessageSender.getInstance();
        }
    }
    public void dispatch(Typed message){
        MessageSender messageHandler = getHandler(message.type());
        MirrorLogger.info3("MessageCentral", "message type = "  + message.getClass().getSimpleName());
        messageHandler.send(message);
    }
}
