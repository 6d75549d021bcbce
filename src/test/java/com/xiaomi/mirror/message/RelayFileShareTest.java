/*
 * Takes a share from a phone through the cross-file-share path. A CrossFileShareMessage offer for
 * session 77 must open an active session. A file packet whose JSON header names the same session
 * is then received by ShareChannelListener and reported as fully transferred. The bytes must then
 * sit in the sized cache file for that name and session, and the session must be closed. Last, the
 * next scheduled alarm is fired, and the test waits until that cache file has been deleted.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import app.lyra3.LyraManager;
import app.mirror.util.ShareUtils;
import app.share.ShareChannelListener;
import app.share2.CrossFileShareManager;
import talvilin.CrossMessageHandler;

/** A phone shares a file through the share sheet; its packet lands in the session folder, which the clean alarm clears. */
@RunWith(RobolectricTestRunner.class)
public class RelayFileShareTest {

    @Test
    public void sharedFileArrivesAndCleanAlarmClearsIt() throws Exception {
        Mirror app = Mirror.getApp();
        // MainService is created so the share handling and its alarm scheduling have their
        // services in place before any message arrives.
        Robolectric.buildService(MainService.class).create();
        // No car is connected through Lyra here.
        LyraManager.getInstance().setConnectedDevice(null);
        // The Channel is built with ReflectionHelpers, with a null manager, service name and info;
        // only id 5, the name phone-share and the server role carry real values.
        Channel channel = ReflectionHelpers.callConstructor(Channel.class,
                ClassParameter.from(com.xiaomi.continuity.channel.NChannelManager.class, null),
                ClassParameter.from(int.class, 5), ClassParameter.from(String.class, "phone-share"),
                ClassParameter.from(com.xiaomi.continuity.ServiceName.class, null),
                ClassParameter.from(com.xiaomi.continuity.channel.ChannelInfo.class, null),
                ClassParameter.from(int.class, Channel.ROLE_SERVER));
        byte[] content = "holiday photo".getBytes();

        CrossFileShareMessage offer = new CrossFileShareMessage();
        offer.action = 0;
        // Session id 77 links the offer, the packet header and the cache path below, and all three
        // must agree for the file to land where the assertion looks.
        offer.setSessionId(77);
        offer.clipData = new ClipDataMessage();
        ClipDataMessage.FileInfo file = new ClipDataMessage.FileInfo();
        file.name = "photo.jpg";
        // The announced size equals the packet content length, 13 bytes for holiday photo.
        file.size = content.length;
        offer.clipData.fileList.add(file);
        CrossMessageHandler.handleMessage(channel, offer);
        assertTrue(CrossFileShareManager.getInstance().hasActiveSession());

        // The packet is turned into wire form and parsed back with fromWire, so the listener gets
        // it in the form it has after the connection.
        Packet sent = Packet.fromFileStream(new ByteArrayInputStream(content), "{\"sessionId\":77}", "photo.jpg");
        Packet received = Packet.fromWire(sent.toWire(app));
        ShareChannelListener share = new ShareChannelListener();
        share.onChannelReceive(channel, received);
        // A SUCCESS progress with transferred equal to total (13 of 13) marks the transfer
        // finished, and after it the session must no longer be active.
        share.onChannelTransferProgressUpdate(channel, received,
                new PacketTransferProgress(PacketTransferProgress.STATE_SUCCESS, content.length, content.length));
        File saved = ShareUtils.getSizedCacheFile("photo.jpg", 77);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        assertFalse(CrossFileShareManager.getInstance().hasActiveSession());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The next scheduled alarm is taken to be the clean alarm, and its PendingIntent is sent
        // at once instead of moving the clock forward.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most about one second for the file to disappear, checking up to 100 times 10 ms
        // apart and stopping as soon as it is gone.
        for (int i = 0; i < 100 && saved.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(saved.exists());
    }
}
