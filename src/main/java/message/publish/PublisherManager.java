/*
 * Wraps a remote message-center binder service for one app package: it connects when constructed,
 * records which runtime features the service side supports, and routes subscribe, publish,
 * unsubscribe and unpublish calls to the matching protocol version. Publishing funnels through
 * publishUpgrade, which checks the message against the feature flags and then picks publishByV3,
 * publishByV2 or publishByV1, converting options and message types downward as needed. The service
 * reference, the connected flag and the feature flags are shared state, mostly read and written
 * inside synchronized(this) blocks. A binder death recipient clears the connection so the next
 * call reconnects. Results are int codes: the service's own, or 1201000 when no service is bound,
 * 1202000 when a call throws, or 3108000 when a feature is missing.
 */
package message.publish;

import networking.DeviceProperty;
import networking.TrustedDeviceManager;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.text.TextUtils;

import com.xiaomi.continuity.messagecenter.MessageData;
import com.xiaomi.continuity.messagecenter.MessageDataV2;
import com.xiaomi.continuity.messagecenter.MessageOptions;
import com.xiaomi.continuity.messagecenter.MessageOptionsV2;
import com.xiaomi.continuity.messagecenter.MessageOptionsV3;
import com.xiaomi.continuity.netbus.utils.Log;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import continuity.ContinuityServiceManager;

import java.util.Objects;

import connect.service.ServiceConstants;
import util.SharedMemoryUtils;

public class PublisherManager {
    private static final String TAG = "message-center-PublisherManager";

    /**
     * Singleton created by getInstance on its first call; the context passed on any later call is
     * ignored.
     */
    public static PublisherManager instance;

    /**
     * Null until a lookup in initRemoteService succeeds, and reset to null by the death recipient;
     * every operation checks it after trying to reconnect.
     */
    public MessageCenter service;

    /**
     * Set true only when initRemoteService obtains a service and false on binder death; callers
     * use it to decide whether to reconnect before touching service.
     */
    public boolean connected = false;

    /**
     * Computed on each successful connect; between connects reloadLinkDataSupport can only turn it
     * from false to true, never back.
     */
    public boolean linkDataSupported = false;

    /**
     * Computed only in initRemoteService, so unlike linkDataSupported it is not re-queried between
     * connections.
     */
    public boolean dstDeviceIdsSupported = false;

    public Context context;

    public String packageName;

    /**
     * With a null context every field keeps its default and no connection is tried; later
     * reconnect attempts then pass the null context to initRemoteService, which rejects it, so
     * subscribe and unsubscribe calls end with 1201000.
     */
    public PublisherManager(Context context) {
        if (context == null) {
            Log.e(TAG,  "PublisherManager get context null");
            return;
        }
        this.context = context;
        this.packageName = context.getPackageName();
        initRemoteService(context);
    }

    /**
     * Class-level synchronization ensures concurrent first calls create a single instance.
     */
    public static synchronized PublisherManager getInstance(Context context) {
        if (PublisherManager.instance == null) {
            PublisherManager.instance = new PublisherManager(context);
        }
        return PublisherManager.instance;
    }

    /**
     * Returns the service's subscribe result, 1202000 if the binder call throws, or 1201000 when
     * no service could be bound. The V2 subscription is used when link data is supported,
     * otherwise the v1 one, and both wrap the caller's listener in a binder stub.
     */
    public int addSubscribeListener(String topicType, SubscribeListener listener) {
        synchronized (this) {
            Log.i(TAG, "addSubscribeListener topicName : " + topicType
                    +  ", version:" + ServiceConstants.getVersionName());
            if(!connected){
                initRemoteService(this.context);
            }

            if (service != null) {
                // Re-queried before choosing the version so that a false result from connect time,
                // for example when the local device was not yet available, can still upgrade this
                // subscription to V2.
                reloadLinkDataSupport();
                if (linkDataSupported) {
                    try {
                        int error = service.subscribeV2(this.packageName, topicType,
                                new SubscriberListenerV2.SubscriberListenerV2Stub() {
                                    @Override
                                    public void onMessageV2(String srcDeviceId, String topic, MessageDataV2 message, Bundle extras) {
                                        // Listener exceptions are caught and logged here, so they
                                        // never propagate back into the binder call from the
                                        // service.
                                        try {
                                            // When getFlags() is 1 the payload is not inside the parcel:
                                            // it is read from the SharedMemory under
                                            // "msg_share_memory" in extras and copied into the
                                            // message before the listener runs. Without that
                                            // SharedMemory the message is dropped and the listener
                                            // is never called.
                                            if ((message != null) && (message.getFlags() == 1)) {
                                                Log.i(TAG, "onSubscribe MSG_DATA_SUPPORT_LINK_TYPE");
                                                SharedMemory sharedMemory;
                                                if (extras != null) {
                                                    sharedMemory = (SharedMemory) extras.getParcelable("msg_share_memory");
                                                } else {
                                                    sharedMemory = null;
                                                }

                                                if (sharedMemory == null) {
                                                    Log.e(TAG, "onSubscribe sharedMemory null");
                                                    return;
                                                }
                                                message.setAttachment(SharedMemoryUtils.toByteArray(sharedMemory));
                                            }
                                            listener.onMessageV2(srcDeviceId, topic, message);
                                        } catch (Exception e) {
                                            Log.e(TAG, "onSubscribe callback error", e, new Object[0]);
                                        }
                                    }
                                });
                        return error;
                    } catch (Exception e) {
                        Log.e(TAG, "addSubscribeListenerV2 Exception : " + e.getMessage());
                        // Any exception from subscribeV2, not only RemoteException, is reported as
                        // 1202000.
                        return 1202000;
                    }
                } else {
                    Log.i(TAG, "addSubscribeListener by v1");
                    try {
                        int error = service.subscribe(this.packageName, topicType,
                                new SubscriberListener.SubscriberListenerStub() {
                                    @Override
                                    public void onMessage(String srcDeviceId, String topic, MessageData message) {
                                        // The v1 path silently drops deliveries with a null or
                                        // empty topic or a null message; the V2 path does not
                                        // filter the topic.
                                        if (!TextUtils.isEmpty(topic) && (message != null)) {
                                            listener.onMessage(srcDeviceId, topic, message);
                                        }
                                    }
                                });
                        return error;
                    } catch (Exception e) {
                        Log.e(TAG, "addSubscribeListener Exception : " + e.getMessage());
                        return 1202000;
                    }
                }
            }else {
                Log.e(TAG, "subscribeMessage error : mService is null");
            }
        }
        return 1201000;
    }

    /**
     * Implementers must supply onMessage; overriding onMessageV2 is optional and only needed to
     * see V2 fields beyond payload and attachment.
     */
    public  interface SubscribeListener {
        void onMessage(String srcDeviceId, String topic, MessageData message);


        /**
         * Default downgrade copies only the attachment and payload into a v1 message, so apps that implement only
         * onMessage still receive V2 deliveries.
         */
        default void onMessageV2(String srcDeviceId, String topic, MessageDataV2 message) {
            MessageData v1Message = new MessageData();
            v1Message.setAttachment(message.getAttachment());
            v1Message.setPayload(message.getPayload());
            onMessage(srcDeviceId, topic, v1Message);
        }
    }

    /**
     * Receives asynchronous send results from the service; the V1 publish path calls only the v1
     * methods, while the V2 and V3 paths call only the V2 methods.
     */
    public interface PublishCallback {
        void onSendSuccess(MessageData message, int err);

        void onSendFailed(MessageData message, int err);

        /**
         * Default downgrades to onSendSuccess. Extras are discarded and only the payload and attachment are
         * carried over.
         */
        default void onSendSuccessV2(MessageDataV2 message, Bundle extras, int err) {
            Log.i(TAG, "default by onSendSuccess");
            MessageData v1Message = new MessageData();
            v1Message.setPayload(message.getPayload());
            v1Message.setAttachment(message.getAttachment());
            onSendSuccess(v1Message, err);
        }

        /**
         * Failure counterpart of onSendSuccessV2: extras are dropped and only payload and
         * attachment reach onSendFailed.
         */
        default void onSendFailedV2(MessageDataV2 message, Bundle extras, int err) {
            Log.i(TAG, "default by onSendFailed");
            MessageData v1Message = new MessageData();
            v1Message.setPayload(message.getPayload());
            v1Message.setAttachment(message.getAttachment());
            onSendFailed(v1Message, err);
        }
    }

    public  interface Handle {
    }

    /**
     * Looks up the service by name, and on success marks the instance connected, registers a death
     * recipient and recomputes both feature flags. On failure the previous service value, null in
     * every caller here, is left as is and connected stays false.
     */
    public final void initRemoteService(Context context) {
        if (context == null) {
            Log.e(TAG, "initRemoteService error: context is null");
            return;
        }
        // With a limit of 1 the loop body runs once: one lookup, and the 50 ms sleep happens only
        // when that lookup fails to yield an interface.
        int tryLimit = 1;
        while (tryLimit > 0) {
            tryLimit--;
            ContinuityServiceManager manager = ContinuityServiceManager.getInstance(context);
            IBinder service = manager.getService("continuty_message_center");
            if (service != null) {
                this.service = MessageCenter.MessageCenterStub.asInterface(service);
                if (this.service != null) {
                    Log.i(TAG, "mService is alive,  break.");
                    break;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.e(TAG, "initRemoteService error : " + e.getMessage());
            }
        }

        // A failed linkToDeath is only logged; the connection still counts as established and the
        // feature flags are still computed.
        if (this.service != null) {
            connected = true;
            try {
                this.service.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        Log.e(TAG,"initRemoteService binderDied");
                        // Taking the instance lock means the death callback, which runs on a
                        // binder thread, cannot clear service in the middle of a synchronized
                        // operation.
                        synchronized (PublisherManager.this) {
                            PublisherManager.this.connected = false;
                            PublisherManager.this.service = null;
                        }
                    }
                }, 0);
            } catch (RemoteException e) {
                Log.e(TAG,"initRemoteService e : " + e.getMessage());
            }
            linkDataSupported = this.isLinkDataSupported();
            dstDeviceIdsSupported = this.isDstDeviceIdsSupported();
            Log.i(TAG, "runtime feature: linkdata: %s, dstDeviceIds: %s", linkDataSupported, dstDeviceIdsSupported);
        } else {
            Log.e(TAG, "PublisherManager get mService error");
        }
    }

    /**
     * Asks the runtime whether the publish path may use secondary recipients and publishV3.
     */
    public final boolean isDstDeviceIdsSupported() {
        ContinuityServiceManager manager = ContinuityServiceManager.getInstance(context);
        return manager.isFeatureSupported("message.MESSAGE_DST_DEVICE_IDS");
    }

    /**
     * Prefers the runtime's feature registry and falls back to the local device property for
     * runtimes that do not report the feature by name.
     */
    public final boolean isLinkDataSupported() {
        ContinuityServiceManager manager = ContinuityServiceManager.getInstance(context);
        if (manager.isFeatureSupported("message.MESSAGE_LINK_DATA")) {
            return true;
        }
        Log.i(TAG, "get support link data in old way");
        return queryLinkDataSupport();
    }

    /**
     * Returns true only when the local device property equals 1. A missing local device returns
     * false, and an exception while reading leaves the value at 0, which also gives false.
     */
    public final boolean queryLinkDataSupport() {
        TrustedDeviceManager deviceManager = TrustedDeviceManager.getInstance(context);
        TrustedDeviceInfo localDevice = deviceManager.getLocalDevice();
        if (localDevice == null) {
            Log.w(TAG, "get local device info failed, networking is not ready!!!, try later");
            return false;
        }
        int propSupportLinkData = 0;
        try {
            propSupportLinkData = TrustedDeviceManager.getInstance(context).getIntProperty(
                    localDevice.e(), DeviceProperty.PropSupportLinkData.getIndex());
        } catch (Exception e) {
            Log.e(TAG, "isLyraSupportV2 Exception : " + e.getMessage());
        }
        Log.i(TAG, "isLyraSupportV2: %s", propSupportLinkData);
        return propSupportLinkData == 1;
    }

    /**
     * Converts a v1 request into V3 options with version 0 and a V2 message with flags 0, so it
     * never takes the link-data path and carries no secondary recipients. The nested lock in
     * publishUpgrade is reentrant, so the already held monitor does not block.
     */
    public synchronized int publishMessage(String topicType, MessageOptions options, MessageData message, PublishCallback callback) {
        Objects.requireNonNull(topicType);
        Objects.requireNonNull(message);
        Objects.requireNonNull(options);
        Objects.requireNonNull(callback);
        return publishUpgrade(topicType,
                new MessageOptionsV3()
                        .setTimeout(options.getTimeout())
                        .setFlags(options.getFlags())
                        .setRecipients(options.getRecipients())
                        .setVersion(0),
                new MessageDataV2()
                        .setFlags(0)
                        .setPayload(message.getPayload())
                        .setAttachment(message.getAttachment()),
                callback);
    }

    /**
     * Validates and dispatches a publish. Example: flags 1 with linkDataSupported false returns
     * 3108000; flags 0 with two secondary recipients and dstDeviceIdsSupported false also returns
     * 3108000, both before any service call.
     */
    public int publishUpgrade(String topicType,
                              MessageOptionsV3 optionsV3,
                              MessageDataV2 messageV2,
                              PublishCallback callback) {
        synchronized (this) {
            Objects.requireNonNull(topicType);
            Objects.requireNonNull(optionsV3);
            Objects.requireNonNull(messageV2);
            Objects.requireNonNull(callback);
            reloadLinkDataSupport();
            // flags 1 marks a message carried as link data
            if (linkDataSupported || (messageV2.getFlags() != 1)) {
                int dstDeviceIdsSize = 0;
                if (optionsV3.getSecondaryRecipients() != null) {
                    dstDeviceIdsSize = optionsV3.getSecondaryRecipients().size();
                }
                if (!dstDeviceIdsSupported && (dstDeviceIdsSize != 0)) {
                    Log.e(TAG, "local lyra runtime not support set dst device ids method");
                    return 3108000;
                }
                // The feature checks above run before any reconnect, so they use the flags from
                // the last successful connect or reload.
                if (!connected) {
                    initRemoteService(this.context);
                }

                if (service == null) {
                    Log.e(TAG, "message-center sdk publishUpgrade error : mService is null");
                    return 1201000;
                }

                // Priority is V3, then V2, then V1: a runtime that supports destination ids uses
                // publishV3 even if link data is also supported.
                if (dstDeviceIdsSupported) {
                    return publishByV3(topicType, messageV2, optionsV3, callback);
                } else if (linkDataSupported) {
                    return publishByV2(topicType, messageV2, optionsV3, callback);
                } else {
                    return publishByV1(topicType, messageV2, optionsV3, callback);
                }
            } else {
                Log.e(TAG, "local lyra runtime not support link data method");
                return 3108000;
            }
        }
    }


    /**
     * Only reached when neither link data nor destination ids are supported, so the check in
     * publishUpgrade guarantees getFlags() is not 1 here. Only the fields copied below reach the service.
     */
    public final int publishByV1(String topicType, MessageDataV2 messageV2,
                                          MessageOptionsV3 optionsV3, final PublishCallback callback) {
        // Callbacks here receive v1 MessageData objects, so only onSendSuccess and onSendFailed of
        // the caller's callback are invoked.
        Log.i(TAG, "use v1 publish interface");
        try {
            MessageData messageV1 =  new MessageData() ;
            messageV1.setPayload(messageV2.getPayload());
            messageV1.setAttachment(messageV2.getAttachment());
            MessageOptions optionsV1 = new MessageOptions() ;
            optionsV1.setFlags(optionsV3.getFlags());
            optionsV1.setTimeout(optionsV3.getTimeout());
            optionsV1.setRecipients(optionsV3.getRecipients());
            int error = service.publish(this.packageName, topicType, optionsV1, messageV1,
                    new PublishResult.PublishResultStub() {
                @Override
                public void onPublishFailed(MessageData message, int err) {
                    Log.i(TAG, "message-center sdk onSendFailed, version:" + ServiceConstants.getVersionName());
                    callback.onSendFailed(message, err);
                }

                @Override
                public void onPublished(MessageData message, int err) {
                    Log.i(TAG, "message-center sdk OnSendSuccess");
                    callback.onSendSuccess(message, err);
                }
            });
            return error;
        } catch (Exception e) {
            Log.e(TAG, "message-center sdk publishMessage Exception : " + e.getMessage());
            return 1202000;
        }
    }

    public final int publishByV2(String topicType, MessageDataV2 messageV2,
                                          MessageOptionsV3 optionsV3, final PublishCallback callback) {

        Log.i(TAG, "use v2 publish interface");
        // The V3 version field travels as the V2 extra flags. Secondary recipients are not copied,
        // which loses nothing because this path runs only when destination ids are unsupported,
        // and publishUpgrade then rejects non-empty secondary recipients.
        MessageOptionsV2 optionsV2 = new MessageOptionsV2()
                .setTimeout(optionsV3.getTimeout())
                .setFlags(optionsV3.getFlags())
                .setRecipients(optionsV3.getRecipients())
                .setExtraFlags(optionsV3.getVersion());
        // A message whose getFlags() is 1 goes through MessagePublisher.publishBigData with its attachment bytes
        // instead of publishV2. Only RemoteException is mapped to 1202000 on that path.
        if (messageV2.getFlags() == 1) {
            try {
                MessagePublisher publisher = new MessagePublisher(service, this.packageName);
                publisher.setOptions(optionsV2)
                        .setCallback(callback)
                        .setTopic(topicType);
                return publisher.publishBigData(messageV2.getAttachment());
            } catch (RemoteException e) {
                Log.d(TAG, "publishUpgrade RemoteException : " + e.getMessage());
                return 1202000;
            }
        } else {
            try {
                // An empty bundle is sent; results arrive on the V2 callback methods, whose
                // defaults fall back to the v1 ones for callers that did not override them.
                Bundle extras = new Bundle();
                int error = service.publishV2(this.packageName, topicType, optionsV2, messageV2,
                        extras, new PublishResultV2.PublishResultV2Stub() {
                    @Override
                    public void onSendSuccess(MessageDataV2 message, Bundle bundle, int err) {
                        Log.i(TAG, "sdk onSendSuccess");
                        callback.onSendSuccessV2(message, bundle, err);
                    }

                    @Override
                    public void onSendFailed(MessageDataV2 message, Bundle bundle, int err) {
                        Log.i(TAG, "sdk onSendFailed, version:" + ServiceConstants.getVersionName());
                        callback.onSendFailedV2(message, bundle, err);
                    }
                });
                return error;
            } catch (Exception e) {
                Log.e(TAG, "publishV2 error : " + e.getMessage());
                return 1202000;
            }
        }
    }

    public final int publishByV3(String topicType, MessageDataV2 messageV2,
                                          MessageOptionsV3 optionsV3, final PublishCallback callback) {
        Log.i(TAG, "use v3 publish interface");
        int error;
        // Same split as publishByV2, except the V3 options, including secondary recipients, are
        // passed to the service unchanged.
        if (messageV2.getFlags() == 1) {
            try {
                MessagePublisher publisher = new MessagePublisher(service, this.packageName);
                publisher.setOptions(optionsV3)
                        .setCallback(callback)
                        .setTopic(topicType);
                error = publisher.publishBigData(messageV2.getAttachment());
                publisher.unlinkDeath();
                return error;
            } catch (RemoteException e) {
                Log.d(TAG, "publishUpgrade RemoteException : " + e.getMessage());
                return 1202000;
            }
        } else {
            try {
                Bundle extras = new Bundle();
                error = service.publishV3(this.packageName, topicType, optionsV3, messageV2,
                        extras, new PublishResultV2.PublishResultV2Stub() {
                    @Override
                    public void onSendSuccess(MessageDataV2 message, Bundle bundle, int err) {
                        Log.i(TAG, "sdk onSendSuccess");
                        callback.onSendSuccessV2(message, bundle, err);
                    }

                    @Override
                    public void onSendFailed(MessageDataV2 message, Bundle bundle, int err) {
                        Log.i(TAG, "sdk onSendFailed, version:" + ServiceConstants.getVersionName());
                        callback.onSendFailedV2(message, bundle, err);
                    }
                });
                return error;
            } catch (Exception e) {
                // Any exception from publishV3 is reported as 1202000, while the big-data branch
                // above maps only RemoteException.
                Log.e(TAG, "publishV3 error : " + e.getMessage());
                return 1202000;
            }
        }
    }

    /**
     * Queries only while the flag is false, so a true value stays until the next connect
     * recomputes it; both callers invoke it while holding the instance lock.
     */
    public final void reloadLinkDataSupport() {
        if (!linkDataSupported) {
            linkDataSupported = queryLinkDataSupport();
            Log.i(TAG, "reload support link data for old version: %s", linkDataSupported);
        }
    }

    // unsubscribe message
    public int unSubscribe(String topicType) {
        // Returns the service's unsubscribe result, 1202000 on RemoteException, or 1201000 when no
        // service is bound even after the reconnect attempt.
        synchronized (this) {
            Log.i(TAG, "unSubscribe :" + topicType);
            if(!connected){
                initRemoteService(this.context);
            }
            try {
                if(service != null) {
                    return service.unsubscribe(this.packageName, topicType);
                } else {
                    Log.e(TAG, "subscribeMessage error : mService is null");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "unSubscribe e: " + e.getMessage());
                return 1202000;
            }
        }
        return 1201000;
    }

    // unpublish message
    public int unPublishMessage(String topicType) {
        // Same reconnect-then-call pattern and return codes as unSubscribe, but asks the service
        // to unpublish the topic.
        synchronized (this) {
            if(!connected){
                initRemoteService(this.context);
            }
            try {
                if( service!=null ){
                    return service.unpublish(this.packageName, topicType);
                }else{
                    Log.e(TAG, "subscribeMessage error : mService is null");
                }
            } catch (RemoteException e) {
                Log.e(TAG,  "unPublishMessage e : " + e.getMessage());
                return 1202000;
            }
        }
        return 1201000;
    }
}
