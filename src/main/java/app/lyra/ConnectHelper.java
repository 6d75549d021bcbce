/*
 * Starts car connections by creating a channel through ChannelManagerProxy, from either the pad
 * side or the phone side. Both entry points run guard checks. realConnect then marks the device as
 * connecting and asks the proxy for a channel to the service named by
 * LyraUtils.buildCarCastServiceName. The mark clears itself five seconds later on the main
 * handler, whatever the outcome. The connecting set and ChannelManager's registry together stop
 * duplicate attempts for one device. The class also records whether the current terminal is a lyra
 * or idm connection, and can start a phone-side connection from the device status once
 * initialization ends.
 */
package app.lyra;

import android.text.TextUtils;

import app.message3.BaseCastServer;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.mirror.util.DeviceUtils2;
import app.synergy4.DeviceStatusManager;

import car.CarAdapter;

import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lyra.message.LyraMessageSender;

public class ConnectHelper {
    public final ChannelManagerProxy channelClient;
    public String connectType;
    public abstract static class InstanceHolder {
        /**
         * Built when InstanceHolder is first loaded, which happens on the first getInstance call.
         */
        public static final ConnectHelper instance;

        static {
            instance = new ConnectHelper();
        }

        public static ConnectHelper getInstance(){
            return instance;
        }
    }

    private ConnectHelper(){

        connectType = null;
        channelClient = ChannelManagerProxy.getInstance(Mirror.getApp());
    }
    public static ConnectHelper getInstance() {
        return InstanceHolder.getInstance();
    }

    //保存正在连接的设备列表
    public final Set connectingDevices = Collections.synchronizedSet(new HashSet());

    public void clearConnecting(){
        MirrorLogger.info3("LyraConnectHelper", "clearAllInProgressDevice");
        connectingDevices.clear();
    }

    /**
     * Stays null until setConnectType receives a non-null terminal.
     */
    public String getConnectType(){
        return this.connectType;
    }
    public boolean isConnecting(String deviceId){

        boolean inProgress = connectingDevices.contains(deviceId);
        MirrorLogger.info3("LyraConnectHelper",
                "isConnecting :"  + deviceId + " , is in = " + inProgress);
        return inProgress;
    }
    /**
     * Called by the timer from scheduleConnectEnd; removing an absent id has no effect.
     */
    public void onConnectEnd(String deviceId) {
        connectingDevices.remove(deviceId);
        MirrorLogger.info3("LyraConnectHelper",
                "onConnectEnd: deviceId =" +deviceId + " ,after: " + connectingDevices);
    }

    public void onConnectStart(String deviceId){
        connectingDevices.add(deviceId);
        // The mark always expires after 5000 ms, whether or not the channel gets created, which
        // limits how long isConnecting blocks a new attempt.
        scheduleConnectEnd(5 * 1000, deviceId);
        MirrorLogger.info3("LyraConnectHelper","onConnectStart deviceId = " + deviceId + " ,after: " + connectingDevices);
    }
    /**
     * pad侧创建channel
     */
    public void connectCarFromPad(String deviceId) {

        // Each check below logs a reason and returns early; none of them changes state, so the
        // first failing one decides the log message.
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.error3("LyraConnectHelper","deviceId is null");
            return;
        }
        if (!DeviceUtils2.isNotPad()){
            MirrorLogger.error2("LyraConnectHelper","not pad,can not use #padConnectCar" +
                    ", check and correct immediately",new Throwable());
        }
            if (isConnecting(deviceId)) {
                MirrorLogger.info3("LyraConnectHelper",
                        "startCreateChannelForPadWithCar connect op has already exec for deviceId :" + deviceId);
                return;
            }

            LyraManager lyraManager = LyraManager.getInstance();
            if (lyraManager == null) {
                MirrorLogger.info3("LyraConnectHelper","LyraManager has not init");
                return;
            }
            if (DeviceUtils2.isLiteDevice()){
                MirrorLogger.info3("LyraConnectHelper", "my device is Lite device.");
                return;
            }
            if (!DeviceUtils2.isPad()) {
                MirrorLogger.info3("LyraConnectHelper", "my device is not pad");
                return;
            }
            // A car already connected over lyra, or a missing car network (getNetwork returning
            // null), stops the pad from creating another channel.
            if (CarAdapter.isLyraConnected()) {
                MirrorLogger.info3("LyraConnectHelper", "has already connect with car");
                return;
            }
            if (app.lyra3.LyraManager.getInstance().getNetwork() ==null){
                MirrorLogger.info3("LyraConnectHelper", "has no softAp for car");
                return;
            }

            if (ChannelManager.getInstance().hasChannelForDevice(deviceId)){
                MirrorLogger.info3("LyraConnectHelper", "exist channel for deviceId : " + deviceId + " , ignore");
                return;
            }
            MirrorLogger.info3("LyraConnectHelper","【PAD】 connect car, deviceId:" + deviceId);
            // The pad uses the network-card WLAN options, while the phone path uses the large-card
            // options.
            realConnect(deviceId, LyraUtils.buildWlanOptionsWithNetworkCard());
    }

    /**
     * Return codes: -1 for an empty id, a connect already in progress or an existing channel; -2
     * when LyraManager is missing or uninitialized; otherwise the value from realConnect.
     */
    public int connectCarFromPhone(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.error3("LyraConnectHelper","deviceId is null");
            return - 1;
        }
        // Logs with a stack trace but does not return, so the connect still goes ahead.
        if (!DeviceUtils2.isNotPad()){
            MirrorLogger.error2("LyraConnectHelper","not phone,can not use #phoneConnectCar" +
                    ", check and correct immediately",new Throwable());
        }
            if (isConnecting(deviceId)){
                MirrorLogger.error3("LyraConnectHelper",
                        "isInConnectProgress deviceId :" + deviceId);
                return -1;
            }

            if (ChannelManager.getInstance().hasChannelForDevice(deviceId)){
                MirrorLogger.warn3("LyraConnectHelper", "already has channel for deviceId : " + deviceId );
                return -1;
            }
            LyraManager lyraManager = LyraManager.getInstance();

            if (lyraManager!=null && lyraManager.isInitialized()) {
                MirrorLogger.info3("LyraConnectHelper", "【Phone】 connect car, deviceId" + deviceId);
                return realConnect(deviceId,LyraUtils.buildWlanOptionsWithLargeCard());
            }else {
                MirrorLogger.info3("LyraConnectHelper",
                        "!lyraManager.isInitialized()");
                return -2;
            }
    }
    /**
     * Does not check isConnecting itself, since its callers do. The device is marked before
     * createChannelV2 so a concurrent caller already sees the attempt in progress, and the proxy's
     * return value is passed back as is.
     */
    public final int realConnect(String deviceId, ClientChannelOptionsV2 clientChannelOptionsV2) {

        if (TextUtils.isEmpty(deviceId)){
            MirrorLogger.error2("LyraConnectHelper","deviceId is null",new Throwable());
            return -1;
        }
        onConnectStart(deviceId);
        int id = channelClient.createChannelV2(
                deviceId, LyraUtils.buildCarCastServiceName(),
                clientChannelOptionsV2, LyraManager.getInstance().getCastServer().getChannelListener(),
                BaseCastServer.executor);
        MirrorLogger.debug3("LyraConnectHelper","realConnectByDeviceId with car" +
                ": channelId = " + id + " with deviceId:" + deviceId);
        return id;
    }

    public final void scheduleConnectEnd(long delayMillis, String deviceId) {
        // Posts to the main handler, so the removal runs on the main thread no matter which thread
        // started the connect.
        Mirror.getApp().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onConnectEnd(deviceId);
            }
        }, delayMillis);
    }
    public void setConnectType(Terminal terminal){
        // A null terminal resets the type and returns before the log line; otherwise any terminal
        // that is not lyra counts as idm.
        if(terminal == null){
            this.connectType = null;
            return;
        }else if (terminal.isLyra()){
            this.connectType="lyra";

        }else {
            this.connectType="idm";
        }
        MirrorLogger.info3("LyraConnectHelper","setConnectType sConnectType = " + this.connectType);

    }
    public void tryConnectWhenInitFinish(){

        MirrorLogger.info3("LyraConnectHelper", "tryConnectWhenInitFinish");
        DeviceStatusManager.MisStatus misStatus = Mirror.getMainService().
                getDeviceStatusManager().getMisStatus();
        MirrorLogger.info3("LyraConnectHelper", "check MisStatus = " + misStatus);
        // Connects only when nothing is connected yet and the status reports an advertised
        // connection over lyra; the status's idHash is used as the device id.
        if (misStatus != null){

                if (app.lyra3.LyraManager.getInstance().getConnectedDevice() ==null
                        && misStatus.advConnected
                        && "lyra".equals(
                                misStatus.softBusType)) {
                    //丛Phone侧去连car
                    MirrorLogger.info3("LyraConnectHelper", "connected with car by lyra");
                    // The message sender thread is started before the phone-side connect is
                    // attempted.
                    LyraMessageSender.getInstance().startThread();
                    getInstance().connectCarFromPhone(misStatus.idHash);
                }
        }

    }

}
