/*
 * Routes device messages by remote type to a shared handler singleton, and exposes itself as one
 * eagerly created instance through InstanceHolder.
 */
package cast.mirror;

import app.context.PacketRouter;
import app.remotedevice.RemotePcDeviceHandler;
import app.devicehandler.GarviZoDeviceHandler;
import remote.pad.RemotePadDeviceHandler;
import remote.input.RemoteIPadDeviceHandler;
import remote.ios.RemoteIosPhoneDeviceHandler;
import talnevo.TalneVoDeviceHandler;

public class LocalPhoneDeviceHandler extends PacketRouter.DeviceTypeRouter {

    public static LocalPhoneDeviceHandler getInstance() {
        return InstanceHolder.getInstance();
    }

    @Override
    public String getTag() {
        return "Cast-LocalPhoneDeviceHandler";
    }

    @Override
    public PacketRouter.DeviceMessageHandler getHandler(int imiRemoteType) {
        if (2 == imiRemoteType) {
            return RemotePadDeviceHandler.getInstance();
        } else if (3 == imiRemoteType) {
            return GarviZoDeviceHandler.getInstance();
        }else if (1 == imiRemoteType){
            return RemotePcDeviceHandler.getInstance();
        } else if (7 == imiRemoteType){
            return TalneVoDeviceHandler.getInstance();
        } else if (8 == imiRemoteType){
            return RemoteIosPhoneDeviceHandler.getInstance();
        } else if (9 == imiRemoteType){
            return RemoteIPadDeviceHandler.getInstance();
        } else if (10==imiRemoteType)
            return RemotePcDeviceHandler.getInstance();
        return null;
    }

    public static abstract class InstanceHolder {
        /**
         * Created when the holder class is initialised, so every getInstance call returns the same
         * object.
         */
        public static LocalPhoneDeviceHandler instance = new LocalPhoneDeviceHandler();
        public static LocalPhoneDeviceHandler getInstance() {
            return instance;
        }
    }
}
