/*
 * Routes messages from a remote device. A static table maps four message classes to processors,
 * and onMessage picks a processor by the message's exact runtime class. Anything with no processor
 * goes to CastMessageHandler. canHandle accepts a message if either the table or
 * CastMessageHandler claims it. A processor that returns false also falls back to
 * CastMessageHandler, while a ClassCastException from a processor gives false.
 */
package talnevo;

import app.context.PacketRouter;

import app.message.DeviceStatusProcessor;
import app.message.MessageProcessor;
import app.message.RequestAppScreenProcessor;
import app.message.ScreenActionProcessor;
import app.message.SimpleEventProcessor;

import cast.control.CastMessageHandler;

import android.util.Log;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;

import java.util.HashMap;

/**
 * 远端 Mac 设备的消息处理器，按消息类型分发给对应的处理器，
 * 没有处理器或处理失败时交给 CastCommonHandler。
 */
public class TalneVoDeviceHandler extends PacketRouter.DeviceMessageHandler {
    private static final String TAG = "TalneVoDeviceHandler";

    /**
     * Keyed by exact class, so a subclass of a registered message type finds no entry and goes to
     * the fallback. Filled once in the static initializer.
     */
    public static final HashMap<Class<? extends Message>, MessageProcessor> processors = new HashMap<>();

    static {
        processors.put(RequestAppScreenMessage.class, new RequestAppScreenProcessor());
        processors.put(DeviceStatusMessage.class, new DeviceStatusProcessor());
        processors.put(ScreenActionMessage.class, new ScreenActionProcessor());
        processors.put(SimpleEventMessage.class, new SimpleEventProcessor());
    }

    /**
     * Holder class, so the singleton is created when getInstance first loads this class.
     */
    public abstract static class InstanceHolder {
        public static final TalneVoDeviceHandler INSTANCE = new TalneVoDeviceHandler();

        public static TalneVoDeviceHandler getInstance() {
            return INSTANCE;
        }
    }

    public static TalneVoDeviceHandler getInstance() {
        return InstanceHolder.getInstance();
    }

    @Override
    public boolean onMessage(String deviceId, Message message) {
        Log.d(TAG, "handleMessage start : " + message);
        MessageProcessor processor = processors.get(message.getClass());
        if (processor == null) {
            MirrorLogger.debug3(TAG, "no processor can process this message, will be handled by CastCommonHandler.");
            return CastMessageHandler.getInstance().handleMessage(deviceId, message);
        }
        return processWithProcessor(processor, deviceId, message);
    }

    @Override
    public boolean canHandle(String deviceId, Channel channel, Message message) {
        boolean handlerIsSupportMessage =
                CastMessageHandler.getInstance().shouldHandleMessage(deviceId, message);
        // Uses the same exact-class lookup as onMessage, so both agree on which messages reach a
        // processor.
        boolean processorSupport = processors.containsKey(message.getClass());
        return handlerIsSupportMessage || processorSupport;
    }

    /**
     * Returns true only when the processor handles the message, or when CastMessageHandler handles
     * it after the processor returns false.
     */
    public final boolean processWithProcessor(MessageProcessor processor, String deviceId, Message message) {
        try {
            String processorName = processor.getClass().getSimpleName();
            String messageName = message.getClass().getSimpleName();

            MirrorLogger.debug3(TAG, String.format("[%s] processing %s...", processorName, messageName));
            if (processor.process(deviceId, message)) {
                MirrorLogger.debug3(TAG, String.format("[%s] processed %s successfully.", processorName, messageName));
                return true;
            }
            MirrorLogger.warn3(TAG, String.format("[%s] failed to process %s. Fallback to CastCommonHandler.", processorName, messageName));
            return CastMessageHandler.getInstance().handleMessage(deviceId, message);
        } catch (ClassCastException e) {
            MirrorLogger.error2(TAG, "Message type mismatch for processor", e);
            return false;
        }
    }
}
