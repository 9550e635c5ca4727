/*
 * Shows a shimmering splash screen and, after 1600 ms, moves to PopActivity or FirstAdActivity
 * depending on the "showed_first_ad" preference, then finishes itself. On create it also binds the
 * application's Bluetooth service and builds a device description with buildDeviceInfo.
 */
package com.bralalia.babycare;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.umeng.analytics.AnalyticsConfig;
import com.bralalia.babycare.utils.L;

import org.json.JSONObject;

public class SplashScreen extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getApplication()).bindBluetoothService();
        setContentView(R.layout.splash_screen);
        ShimmerFrameLayout container = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        // The shimmer runs with a 1500 ms duration, a little shorter than the 1600 ms delay before
        // the next screen.
        container.setDuration(1500);
        container.setRepeatCount(1);
        container.startShimmerAnimation();
        AnalyticsConfig.a(true);
        String device = buildDeviceInfo(this);
        L.e(device);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Left with back before the delay ended: the app stays closed.
                if (isFinishing()) {
                    return;
                }
                // Once the preference is true the first-ad screen is skipped; false or absent
                // opens FirstAdActivity.
                if (App.preferences.getBoolean("showed_first_ad", false)) {
                    Intent i = new Intent(SplashScreen.this, PopActivity.class);
                    // If PopActivity already runs in this task, CLEAR_TOP closes the activities
                    // above it so that it comes to the top.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }else {
                    Intent i = new Intent(SplashScreen.this, FirstAdActivity.class);
                    startActivity(i);
                }
                // The splash finishes after either start, so going back from the next screen does
                // not return here.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 1600);
    }

    // JSON with the MAC address and a device id: IMEI, else MAC, else ANDROID_ID
    public static String buildDeviceInfo(Context context){
        // Stays null if any step throws, for example a missing service or a denied permission, and
        // then null is returned.
        String device = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceIdStr = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String macStr = wifi.getConnectionInfo().getMacAddress();
            JSONObject json = new JSONObject();
            json.put("mac", macStr);
            if (!TextUtils.isEmpty(deviceIdStr)) {
                // A non-empty device id takes over macStr, but "mac" was already written with the
                // MAC value.
                macStr = deviceIdStr;
            }
            // With no IMEI and a MAC of "m", device_id is "m". With neither, it falls back to
            // ANDROID_ID.
            json.put("device_id", TextUtils.isEmpty(macStr) ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : macStr);
            device = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return device;
    }
}
