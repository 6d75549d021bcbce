package com.xiaomi.mirror.provider;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

/**
 * Issue 4, job 4 (its error path): while no other device is connected, RemoteProvider answers no
 * query and refuses to open a peer's file.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteProviderTest {

    @Test
    public void withoutPeerNothingIsServed() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Robolectric.buildService(MainService.class).create();
        ContentResolver resolver = app.getContentResolver();
        Uri file = Uri.parse("content://com.xiaomi.mirror.remoteprovider/peer-1/sdcard/notes.txt");
        assertNull(resolver.query(file, null, null, null, null));
        assertNull(resolver.getType(file));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(file, "r"));
    }
}
