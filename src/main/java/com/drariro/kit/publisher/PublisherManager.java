/*
 * Declares the service contract registered as publisher_manager, which hands out a Subscriber view
 * and a Publisher view, plus listener interfaces for incoming scene data and for device and
 * process changes.
 */
package com.drariro.kit.publisher;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.drariro.kit.device.RemoteDevice;

import sdk.core.base.util.ProcessIdentify;
import sdk.core.kit.ServiceName;

@ServiceName("publisher_manager")
@Keep
public interface PublisherManager {

    interface Subscriber {

    }

    interface DataListener {
        @WorkerThread
        void onDataReceived(@NonNull RemoteDevice device,
                            @NonNull ProcessIdentify processIdentify,
                            @NonNull String sceneId,
                            @NonNull byte[] data);
    }

    interface DeviceListener {
        void onDeviceChanged(@NonNull RemoteDevice device,
                             @NonNull ProcessIdentify processIdentify);
        /**
         * The empty default body means implementers only have to write onDeviceChanged and may
         * ignore process changes.
         */
        default void onProcessChanged(@NonNull RemoteDevice device,
                                      @NonNull ProcessIdentify processIdentify) {
        }
    }

    interface Publisher {

    }

    Subscriber asSubscriber();
    Publisher asPublisher();
}
