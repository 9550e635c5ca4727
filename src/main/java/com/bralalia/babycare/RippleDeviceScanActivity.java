/*
 * Scans for Bluetooth LE devices with matching names, draws each one as a clickable image and
 * label around a centre image on a ripple background, and returns the chosen device's address as
 * the activity result. Pressing and releasing the centre image drives a spring that shrinks and
 * restores it, and when the spring comes back to rest its listener toggles the scan, clearing
 * earlier results before a new one. setScanning starts or stops the adapter scan and the ripple
 * and posts a 10-second stop, while scanCallback adds devices on the UI thread and redraws them
 * through showDevices. onResume starts scanning; onPause stops it, drops all results and detaches
 * the spring listener.
 */
package com.bralalia.babycare;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.github.mikephil.charting.utils.Utils;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RippleDeviceScanActivity extends BaseActivity {

    RippleBackground rippleBackground;

    ImageView centralView;

    Toolbar toolbar;

    /**
     * True from a start in setScanning until a stop. The spring listener reads it to choose
     * between starting and stopping, and a device click reads it to stop a running scan.
     */
    boolean scanning;
    BluetoothAdapter bluetoothAdapter;


    static final String TAG = RippleDeviceScanActivity.class.getSimpleName();


    /**
     * Kept in discovery order, so the i-th device matches rssiValues.get(i) and the i-th placement
     * slot in showDevices. On rescan and pause it is replaced with a new set rather than cleared.
     */
    Set<BluetoothDevice> foundDevices;
    List<Integer> rssiValues;
    /**
     * Image and label views that showDevices added, two per device, so they can be removed from
     * rippleBackground before the next redraw.
     */
    List<View> pendingViews;
    /**
     * Created in onCreate and used only for the delayed 10-second stop; setScanning removes all of
     * its callbacks.
     */
    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ripple_scan_device);
        // Must come before setSupportActionBar, because toolbar and the other injected fields are
        // null until here.
        ButterKnife.inject(this);
        Utils.init(this);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.ripple_connect_title);
        App.applyTitleTypeface(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RippleDeviceScanActivity.this.onBackPressed();
            }
        });
        handler = new Handler();
        foundDevices = new LinkedHashSet<BluetoothDevice>();
        rssiValues = new ArrayList<>();
        pendingViews = new ArrayList<>();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        // springSystem is a field initializer, so it already exists when onCreate runs.
        spring = springSystem.createSpring();
        spring.addListener(popSpringListener);

        centralView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        //将spring设置到大弹起点
                        spring.setEndValue(1f);
                        break;
                    }

                    //取消和弹起都将会使spring弹回起点
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        spring.setEndValue(0f);
                        break;
                    }
                }
                // Returning true consumes every event, so the view keeps getting the gesture
                // through to ACTION_UP.
                return true;
            }
        });

    }

    //Spring 对象
    Spring spring;

    private final BaseSpringSystem springSystem = SpringSystem.create();


    private final PopSpringListener popSpringListener = new PopSpringListener(this);

    private class PopSpringListener extends SimpleSpringListener {
        final RippleDeviceScanActivity activity;

        PopSpringListener(RippleDeviceScanActivity activity) {
            this.activity = activity;
        }

        /**
         * Maps the spring value 0..1 onto a scale of 1..0.5. For example, 0 gives 1, 0.5 gives
         * 0.75 and 1 gives 0.5, so a press shrinks the centre image to half size.
         */
        @Override
        public void onSpringUpdate(Spring spring) {
            //获取当前值
            float mAppScale = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 1, 0.5);
            //设置缩放比例
            activity.centralView.setScaleX(mAppScale);
            activity.centralView.setScaleY(mAppScale);
        }

        @Override
        public void onSpringAtRest(Spring spring) {
            // Back at rest: toggle scanning, clearing previous results before a new scan
            if (spring.getCurrentValue() == 0) {
                if (!scanning)
                {
                    // New collections rather than clear(), so a fresh scan starts with no devices,
                    // RSSI values or drawn views.
                    foundDevices = new LinkedHashSet<BluetoothDevice>();
                    rssiValues = new ArrayList<>();


                    for (View v : pendingViews) {
                        rippleBackground.removeView(v);
                    }
                    rippleBackground.invalidate();
                    pendingViews = new ArrayList<>();

                    activity.setScanning(true);
                }
                else{
                    activity.setScanning(false);
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ripple_scan_menu, menu);

        // Replaces the menu item's icon with a white refresh icon at action-bar size.
        menu.findItem(R.id.action_rescan).setIcon(new IconDrawable(this, Iconify.IconValue.fa_refresh)
                .colorRes(android.R.color.white)
                .actionBarSize());
        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles back on key-down and returns true, so the framework's own back handling is not
        // run a second time.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_rescan:
                // As a press and release of the centre: the spring returns to rest and toggles the scan.
                spring.setCurrentValue(1f).setEndValue(0f);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the adapter scan and ripple and cancels the pending 10-second stop before the
        // results are dropped.
        setScanning(false);
        foundDevices = new LinkedHashSet<BluetoothDevice>();
        rssiValues = new ArrayList<>();
        for (View v : pendingViews) {
            rippleBackground.removeView(v);
        }
        pendingViews = new ArrayList<>();
        // With the listener detached, a spring settling while paused cannot start or stop a scan.
        spring.removeListener(popSpringListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removed the listener; the centre needs it back to stop or restart the scan.
        spring.addListener(popSpringListener);
        // onResume also follows onCreate, so scanning starts as soon as the screen first shows.
        setScanning(true);
        rippleBackground.startRippleAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private final String namePrefix="BBC";
    /**
     * Accepts a device only if it and its name are non-null and the name starts with namePrefix or
     * "BabyCheck". For example, "BBC01" passes and "Phone" or a nameless device does not.
     */
    private boolean isBabyDevice(BluetoothDevice bluetoothDevice) {
        return bluetoothDevice != null && bluetoothDevice.getName() != null && (bluetoothDevice.getName().startsWith(namePrefix)||bluetoothDevice.getName().startsWith("BabyCheck"));
    }

    // Collects matching devices on the UI thread and redraws the found devices
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] bytes) {
            // The result is handed to the UI thread because the collections and rippleBackground
            // are otherwise changed only on that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Logs every result, matching or not.
                    Log.e(TAG, "found: "+bluetoothDevice.getName());
                    if (isBabyDevice(bluetoothDevice)) {
                        // foundDevices is a set kept in the order of discovery, so repeated
                        // results for the same device add neither a second entry nor a second
                        // RSSI, and device i keeps rssiValues.get(i).
                        if (foundDevices.add(bluetoothDevice)) {
                            Log.e(TAG, "add: "+bluetoothDevice.getName());
                            rssiValues.add(rssi);
                        }
                        // Runs even when the device was already known, so every result from a
                        // matching device rebuilds all device views.
                        for (View v : pendingViews) {
                            rippleBackground.removeView(v);
                        }
                        rippleBackground.invalidate();
                        pendingViews = new ArrayList<>();
                        // Only an accepted result redraws, after the old views are gone.
                        showDevices();
                    }
                }
            });
        }
    };

    private void setScanning(boolean scanning) {
        // An earlier scan's pending stop must not end this one, nor outlive the screen.
        handler.removeCallbacksAndMessages(null);
        if (scanning) {
            //只扫描10秒
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RippleDeviceScanActivity.this.scanning = false;
                    rippleBackground.stopRippleAnimation();
                    bluetoothAdapter.stopLeScan(scanCallback);
                    showDevices();
                }
            }, 10000);

            // The flag is set before startLeScan, so callbacks and the spring listener see a
            // running scan.
            this.scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
            rippleBackground.startRippleAnimation();
        } else {
            this.scanning = false;
            rippleBackground.stopRippleAnimation();
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    // Places the found devices around the center image, sized by signal strength

    final void showDevices() {
        // Slots 0 to 7 each get a fixed position around centralView. A ninth device or later gets
        // no rule in either switch.
        if (foundDevices.size() > 0) {
            int i = 0;

            for (final BluetoothDevice d : foundDevices) {

                RelativeLayout.LayoutParams layoutParams;
                // Size grows with signal strength: (rssi + 120) / 100 * 64 dp, converted to pixels
                // and truncated. For example, rssi -60 gives 38.4 dp, -40 gives 51.2 dp and -120
                // gives 0.
                int width = (int) Utils.convertDpToPixel(((float) rssiValues.get(i) + 120) / 100 * 64);

                layoutParams = new RelativeLayout.LayoutParams(width, width);
                switch (i) {
                    case 0:
                        layoutParams.addRule(RelativeLayout.ABOVE, centralView.getId());
                        layoutParams.addRule(RelativeLayout.START_OF, centralView.getId());
                        break;
                    case 1:
                        layoutParams.addRule(RelativeLayout.END_OF, centralView.getId());
                        layoutParams.addRule(RelativeLayout.BELOW, centralView.getId());
                        break;
                    case 2:
                        layoutParams.addRule(RelativeLayout.BELOW, centralView.getId());
                        layoutParams.addRule(RelativeLayout.START_OF, centralView.getId());
                        break;

                    case 3:
                        layoutParams.addRule(RelativeLayout.END_OF, centralView.getId());
                        // -1 is RelativeLayout.TRUE, the value that verb rules without an anchor
                        // need.
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                        break;
                    case 4:
                        layoutParams.addRule(RelativeLayout.ABOVE, centralView.getId());
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                        break;
                    case 5:
                        layoutParams.addRule(RelativeLayout.BELOW, centralView.getId());
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                        break;
                    case 6:
                        layoutParams.addRule(RelativeLayout.ABOVE, centralView.getId());
                        layoutParams.addRule(RelativeLayout.END_OF, centralView.getId());
                        break;
                    case 7:
                        layoutParams.addRule(RelativeLayout.START_OF, centralView.getId());
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                        break;

                }

                final ImageView view = new ImageView(RippleDeviceScanActivity.this);

                view.setImageResource(R.drawable.device_item_background);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (d != null) {
                            // Stops a running scan, then returns the device's address under
                            // "new_device_address" with RESULT_OK and closes the screen.
                            if (scanning) {
                                bluetoothAdapter.stopLeScan(scanCallback);
                                scanning = false;
                            }
                            Intent intent = new Intent();
                            intent.putExtra("new_device_address", d.getAddress());
                            setResult(Activity.RESULT_OK, intent);
                            finish();


                        }
                    }
                });
                // Ids 100000 + i give each image a distinct id, which the label rules below use as
                // their anchor.
                view.setId(100000 + i);
                rippleBackground.addView(view, layoutParams);



                TextView textView = new TextView(RippleDeviceScanActivity.this);

                RelativeLayout.LayoutParams deviceNameLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // Places the label next to its own image, on the side facing away from the centre.
                switch (i) {
                    case 0:
                        deviceNameLayoutParam.addRule(RelativeLayout.ABOVE, view.getId());
                        deviceNameLayoutParam.addRule(RelativeLayout.ALIGN_END, view.getId());

                        break;
                    case 1:
                        deviceNameLayoutParam.addRule(RelativeLayout.BELOW, view.getId());
                        deviceNameLayoutParam.addRule(RelativeLayout.ALIGN_START, view.getId());
                        break;
                    case 2:
                        deviceNameLayoutParam.addRule(RelativeLayout.BELOW, view.getId());
                        deviceNameLayoutParam.addRule(RelativeLayout.ALIGN_END, view.getId());
                        break;

                    case 3:
                        deviceNameLayoutParam.addRule(RelativeLayout.END_OF, view.getId());
                        deviceNameLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, -1);

                        break;
                    case 4:
                        deviceNameLayoutParam.addRule(RelativeLayout.ABOVE, view.getId());
                        deviceNameLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                        break;
                    case 5:
                        deviceNameLayoutParam.addRule(RelativeLayout.BELOW, view.getId());
                        deviceNameLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                        break;
                    case 6:
                        deviceNameLayoutParam.addRule(RelativeLayout.ABOVE, view.getId());
                        deviceNameLayoutParam.addRule(RelativeLayout.ALIGN_START, view.getId());
                        break;
                    case 7:
                        deviceNameLayoutParam.addRule(RelativeLayout.START_OF, view.getId());
                        deviceNameLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                        break;

                }

                // The label shows the address, not the device name. For example,
                // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", substring(8) keeps "EEFF", and the
                // label reads "BabyCheck_EEFF".
                textView.setText("BabyCheck_" + d.getAddress().replaceAll(":", "").substring(8));

                textView.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A tap on the label acts as a tap on its image and selects the same
                        // device.
                        view.performClick();
                    }
                });

                // Both views are recorded so the next rescan, pause or result can remove them.
                pendingViews.add(view);
                pendingViews.add(textView);
                rippleBackground.addView(textView, deviceNameLayoutParam);
                i++;
            }
        } else {
            // With no devices, nothing is drawn and rippleBackground is looked up again through
            // R.id.content.
            rippleBackground = (RippleBackground) findViewById(R.id.content);
        }
    }
}
