/*
 * Base activity that follows the mirror connection state from onCreate to onDestroy through a
 * MirrorStatusTracker. On each change it calls the subclass's onMirrorStatusChanged first. It then
 * passes the state to each added fragment that implements IMirrorStatusControl. Subclasses and
 * their fragments get updates without registering anything themselves.
 */
package com.xiaomi.mirror.settings.helper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.xiaomi.mirror.Logs;

import java.util.List;

import miuix.appcompat.app.AppCompatActivity;

public abstract class MirrorBaseActivity extends AppCompatActivity {
    public MirrorStatusTracker mMirrorStatusTracker
            = new MirrorStatusTracker(this) {
        @Override
        public void onStatusChanged(boolean isConntected) {
            Logs.d("MirrorBaseActivity", "onStatusChanged " + isConntected);
            onMirrorStatusChanged(isConntected);
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                // isAdded() skips fragments the manager still lists but that are not attached.
                if (fragment instanceof IMirrorStatusControl && fragment.isAdded()) {
                    ((IMirrorStatusControl)fragment).onMirrorStatusChanged(isConntected);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMirrorStatusTracker.startTracking();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopTracking checks the tracker's own flag, so it unregisters only if startTracking ran.
        mMirrorStatusTracker.stopTracking();
    }

    public abstract void onMirrorStatusChanged(boolean isConntected);
}
