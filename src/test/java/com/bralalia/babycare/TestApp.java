/*
 * Prepares the test application, then hands over to App.onCreate.
 */
package com.bralalia.babycare;

import android.content.ComponentName;
import android.net.Uri;

import com.bralalia.babycare.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's stand-in for App: it does the host's part that must come before App.onCreate (the
 * service binding that Robolectric does not make and a media source for the ringtone), then
 * starts the app.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Any bindService for this component now connects to this one service instance's binder.
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BluetoothLeService.class), service.onBind(null));
        // ShadowMediaPlayer refuses a data source it has no media info for. This registers the
        // notification-sound uri with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this,
                Uri.parse("content://settings/system/notification_sound")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        super.onCreate();
    }
}
