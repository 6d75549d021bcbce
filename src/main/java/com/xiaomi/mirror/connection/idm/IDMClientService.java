/*
 * Moves Mirror message bytes between this device and a remote IDM service endpoint. Outgoing bytes
 * go through Stub.sendDataToServer, which wraps them in a SendDataToServer action and passes that
 * to the held client. Incoming bytes arrive through a DataFromServerEvent subscription: onEvent
 * parses the payload and gives the inner bytes to a callback, which decodes them into a Message
 * and posts it for the terminal whose id is getEndpoint().c(). Subscribing and unsubscribing run
 * as Mirror.execute tasks rather than on the caller's thread.
 */
package com.xiaomi.mirror.connection.idm;

import android.text.TextUtils;

import com.xiaomi.idm.api.proto.IDMServiceProto$IDMRequest;
import com.xiaomi.idm.api.proto.IDMServiceProto$IDMResponse;
import com.xiaomi.idm.api.proto.IDMServiceProto$IDMService;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageConvert;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.settings.DebugConfig;

import d.c.c.j_2;
import d.f.b.a.g0;
import d.f.b.a.k0;
import d.f.b.h.a_2.d_2;
import d.f.b.h.a_2.h_2;

import java.nio.ByteBuffer;

public class IDMClientService extends k0 {
    public static final String TAG = "IDMClientService";

    public IDMClientService(IDMServiceProto$IDMService info) {
        super(info);
    }

    @Override
    public IDMServiceProto$IDMResponse request(IDMServiceProto$IDMRequest request) {
        return null;
    }

    public static class Stub extends IDMClientService {

        public g0 mIDMClient;
        /**
         * One converter per stub, reused to decode every incoming message.
         */
        public final MessageConvert mMessageConvert;

        public Stub(g0 client, IDMServiceProto$IDMService info) {
            super(info);
            mIDMClient = client;
            mMessageConvert = new MessageConvert();
        }

        /**
         * data must be non-null, because its length is logged first; classType is set on the
         * action before it is passed to mIDMClient.
         */
        public void sendDataToServer(int classType, byte[] data) {
            Logs.d(TAG, " sendDataToServer len=" + data.length);
            a_2<d_2> action = new Actions.SendDataToServer(this, data);
            action.setClassType(classType);
            mIDMClient.a(action);
        }

        // subscribe data from server
        public void subscribeDataFromServerEvent() {
            // The event is built and registered inside a Mirror.execute task, so the subscription
            // may not be active yet when this method returns.
            Mirror.execute("IDMCS-subscribeDataFromServerEvent", () -> {
                b dataFromServerEvent = new Events.DataFromServerEvent(Stub.this, bytes -> {
                    Logs.d(TAG, "onReceiveMsg len=" + bytes.length + ", terminalId=" + getEndpoint().c());
                    // When the endpoint has no terminal id, the bytes are dropped, since there
                    // would be no terminal to post them to.
                    if (TextUtils.isEmpty(getEndpoint().c())) {
                        return;
                    }
                    Message msg = null;
                    // A decode failure is logged and leaves msg null, so those bytes never reach
                    // the message manager.
                    try {
                        msg = mMessageConvert.decodeMsg(ByteBuffer.wrap(bytes));
                    } catch (MessageConvert.DecodeException e) {
                        Logs.w(TAG, "decode failed", e);
                    }
                    if (msg != null) {
                        // The terminal is checked just before posting, so a message that arrives
                        // after its terminal instance is gone is discarded.
                        if (!TerminalImpl.hasInstance(getEndpoint().c())) {
                            Logs.w(TAG, "terminal is null id=" + getEndpoint().c());
                            return;
                        }
                        Logs.d(DebugConfig.Type.MESSAGE, TAG, "client receiving msg from=rmi msg=" + msg);
                        MessageManagerImpl.get().postMessage(TerminalImpl.getInstance(getEndpoint().c()), msg);
                    }
                });
                // The boolean is true here and false in unSubscribeDataFromServerEvent; otherwise
                // the two calls pass the same kind of event.
                mIDMClient.a(dataFromServerEvent, true);
            });
        }

        public void unSubscribeDataFromServerEvent() {
            Mirror.execute("IDMCS-unSubscribeDataFromServerEvent", () -> {
                // This event has no callback, so if onEvent ever ran on it, the payload would be
                // parsed and then ignored.
                b dataFromServerEvent = new Events.DataFromServerEvent(Stub.this, null);
                mIDMClient.a(dataFromServerEvent, false);
            });
        }
    }

    public static class Events {

        /**
         * Event id that every DataFromServerEvent passes to its super constructor, for subscribing
         * and unsubscribing alike.
         */
        public static final int EID_SEND_DATA_TO_PC = 2;

        // 接收数据
        public static class DataFromServerEvent extends b<Void> {

            public h_2 event;
            public Callback callback;

            public interface Callback {
                void onEvent(byte[] data);
            }

            public DataFromServerEvent(k0 service, Callback callback) {
                super(service, EID_SEND_DATA_TO_PC);
                this.callback = callback;
            }

            @Override
            public byte[] onEvent(byte[] bytes) {
                try {
                    h_2 data = h_2.parseFrom(bytes);
                    if (callback != null) {
                        callback.onEvent(data.getMsg().i());
                    }
                    return null;
                } catch (d.c.c.k0 e) {
                    Logs.e(TAG, e.getMessage(), e);
                }
                return null;
            }

            @Override
            public byte[] toBytes() {
                return event == null ? null : event.toByteArray();
            }

            @Override
            public Void parseResponse(byte[] bytes) {
                return null;
            }
        }

    }

    public static class Actions {

        /**
         * Action id that every SendDataToServer passes to its super constructor.
         */
        public static final int AID_PC_SEND_DATA_TO_PHONE = 4;

        // 发送数据
        public static class SendDataToServer extends a_2<d_2> {

            public d_2 action;

            /**
             * The data is turned into a built d_2 through j_2.a at construction, and toBytes later
             * serializes that d_2.
             */
            public SendDataToServer(IDMClientService service, byte[] data) {
                super(AID_PC_SEND_DATA_TO_PHONE, service);
                d_2.b builder = d_2.newBuilder();
                builder.a(j_2.a(data));
                action = builder.build();
            }

            @Override
            public d_2 parseResponse(byte[] bytes) {
                return null;
            }

            @Override
            public byte[] invoke() {
                return null;
            }

            @Override
            public byte[] toBytes() {
                return action == null ? null : action.toByteArray();
            }
        }

    }
}
