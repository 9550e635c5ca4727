/*
 * Runs the main screen: a drawer of accounts, a content fragment, and toolbar actions that connect
 * or disconnect the selected account's Bluetooth device. Drawer callbacks copy the selected
 * account's state into the connected and connecting flags, deviceAddress and device, and the menu,
 * toolbar title and theme colors are rebuilt from those fields. A connect or disconnect request
 * sets a pending state and starts a 40 second timer. Broadcasts from the Bluetooth service,
 * matched by device address in gattReceiver, then cancel the timer and settle the state; if none
 * arrives, the timer's onFinish settles it instead. Temperature packets arriving the same way
 * recolor the bars, may raise the alarm and can open WarningActivity, whose result mutes that
 * account's warnings.
 */
package com.bralalia.babycare;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.Device;
import com.bralalia.babycare.model.Monitor;
import com.bralalia.babycare.utils.L;
import com.bralalia.babycare.utils.Utils;

import java.lang.reflect.Method;

public class PopActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    // Fragment managing the behaviors, interactions and presentation of the navigation drawer.
    protected NavigationDrawerFragment drawerFragment;
    /**
     * Bound by PopActivity$$ViewInjector during ButterKnife.inject in onCreate, so it is null
     * until that call.
     */
    DrawerLayout drawerLayout;
    Toolbar toolbar;
    // The title of the current account.
    CharSequence title;
    /**
     * The account picked in the drawer; the timers, receivers and menu handlers dereference it
     * directly, so onSectionAttached or onNavigationDrawerItemSelected must have set it first.
     */
    protected Account account;
    protected Device device;
    /**
     * Address of the selected account's device; gattReceiver drops every broadcast whose address
     * differs from it, and connect and disconnect send nothing while it is empty.
     */
    protected String deviceAddress;
    /**
     * Set by setAlarm when a reading reaches the account's alarm temperature, and cleared when a
     * reading falls below it or the warning screen returns a result.
     */
    protected boolean alarming = false;
    /**
     * The drawer callbacks derive these two flags from the account state: state 2 gives connected,
     * states 1 and 3 give connecting, and state 0 gives neither.
     */
    protected boolean connected = false;
    /**
     * While true, the connect and disconnect menu actions and the scan result handler start no new
     * request, and the menu actions toast statusResId instead.
     */
    protected boolean connecting = false;
    /**
     * Id of the selected account; onNavigationDrawerItemSelected compares the drawer's id with it
     * to decide whether to rebuild the content.
     */
    protected String accountId;
    /**
     * Taken from the account's current monitor on each data packet and set to null on disconnect.
     */
    Monitor monitor;
    // The ID of status text, used for connect state change.
    protected int statusResId;
    /**
     * Fragment in R.id.container, created lazily by showFragment. Handlers first rebuild it when
     * it is null, and then touch its views only once isAdded() reports it attached.
     */
    Fragment contentFragment;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always toast.
     */
    private long lastBackPressTime = 0;
    /**
     * A count down timer for the connecting process, which lasts 40 seconds. This delay must be
     * set because we do not know how long the connection process lasts. Once the services are
     * discovered or their discovery fails, this timer is canceled.
     */
    final CountDownTimer connectTimer = new CountDownTimer(40000L, 500L) {
        // The timer is finished.
        @Override
        public void onFinish() {
            L.d("mConnectCountDownTimer finish");
            // Reached only when no services-discovered or discovery-failure broadcast cancelled
            // the timer within 40 seconds, so the attempt counts as failed and the flags and
            // device are reset to not connected.
            connected = false;
            if (device != null) {
                device.setConnect(connected);
            }
            connecting = false;
            // State 0 also makes refreshState below choose the default bar colors instead of
            // green.
            account.setState(0);
            // The same guard appears in every handler: rebuild the content for the drawer's
            // current selection when none exists, so the progress bar and title updates have a
            // target.
            if (PopActivity.this.contentFragment == null
                    && drawerFragment != null) {
                showFragment(drawerFragment.selectedPosition);
            }
            // Update the main fragment view.
            if (PopActivity.this.contentFragment != null && PopActivity.this.contentFragment.isAdded()) {
                ((MainFragment) contentFragment).progressBar.setVisibility(View.INVISIBLE);
                updateTitleAndMenu();
            }
            refreshState("mConnectCountDownTimer");
            // Makes the drawer redraw the current account with its new connection flag.
            drawerFragment.refreshCurrentAccount(connected);
            Toast.makeText(PopActivity.this, R.string.connect_fail, Toast.LENGTH_LONG).show();
        }

        // Ticks every 500 ms are ignored; only the final timeout matters.
        @Override
        public void onTick(long millisUntilFinished) {
        }
    };
    /**
     * A count down timer for the disconnecting process, which lasts 40 seconds. This delay must
     * be set because we do not know how long the disconnecting process lasts.
     */
    private final CountDownTimer disconnectTimer = new CountDownTimer(40000L, 500L) {
        // The timer is finished.
        @Override
        public void onFinish() {
            // Reached only when no disconnected broadcast cancelled the timer within 40 seconds.
            // Unlike the connect timeout, it leaves device as it is and does not call
            // refreshState.
            connecting = false;
            account.setState(0);
            if (PopActivity.this.contentFragment == null
                    && drawerFragment != null) {
                showFragment(drawerFragment.selectedPosition);
            }

            // Update the main fragment view.
            if (PopActivity.this.contentFragment != null && PopActivity.this.contentFragment.isAdded()) {
                ((MainFragment) contentFragment).progressBar.setVisibility(View.INVISIBLE);
                updateTitleAndMenu();
            }
            // Make a toast if the timeout is fired while it was connected before.
            if (connected) {
                Toast.makeText(PopActivity.this, getString(R.string.disconnect_fail, title),
                        Toast.LENGTH_LONG).show();
            }
            // Cleared only after the toast check, so that check still sees whether the device was
            // connected when the timeout fired.
            connected = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };
    /**
     * The broadcast receiver for receiving the reboot action. Once the broadcast is received, if
     * the current account is connected, make a toast remind the user, otherwise just restart the
     * application.
     */
    private final BroadcastReceiver rebootReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State 2 is the state gattReceiver sets once connected. Otherwise the restart goes
            // through SplashScreen, and finish() removes this instance.
            if (account != null && account.getState() == 2) {
                Toast.makeText(PopActivity.this, R.string.disconnect_before_reboot,
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent homeIntent = new Intent(PopActivity.this, SplashScreen.class);
                startActivity(homeIntent);
                finish();
            }
        }
    };
    /**
     * The broadcast receiver for showing new warning dialog.
     */
    private final BroadcastReceiver warningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            L.d("onReceive: " + action);
            // Any other action is ignored.
            if ("com.vo.bct.ACTION_SHOW_WARNING".equals(action)) {
                // A missing temperature extra defaults to 0.
                float temperature = intent.getFloatExtra("warning_temperature", 0);
                String accountId = intent.getStringExtra("account_id");
                // The account comes from the broadcast's id rather than the one on screen, so a
                // warning can be raised for any account.
                Account account = App.findAccountById(accountId);
                // All five must hold: the account exists, it is not muted, no warning is active,
                // the preference (default true) is on, and the reading is strictly above the alarm
                // temperature at index App.temperatureFormat. Example: a 38.0 threshold and a 38.0
                // reading show nothing.
                if (account != null && !account.isMuted() && !((App) getApplication()).warningActive
                        && App.preferences.getBoolean("high_temperature_warning", true)
                        && temperature > account.getAlarmTemperature()[App.temperatureFormat]) {
                    showWarning(accountId, temperature);
                }
            }
        }
    };
    /**
     * The broadcast receiver for handling connection related intents, such as connected,
     * disconnected, services discovered, services discovery failure and data available.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A null address, or a null deviceAddress, never matches, so such broadcasts are
            // dropped.
            final String address = intent.getStringExtra("com.vo.bct.EXTRA_DATA_ADDRESS");
            L.v("mDeviceAddress = " + deviceAddress + ", address = " + address);
            if (address != null && address.equals(deviceAddress)) {
                if ("com.vo.bct.ACTION_GATT_CONNECTED".equals(action)) {
                    L.d("GATT_CONNECTED");
                    // The link is up but services are not yet discovered, so connectTimer keeps
                    // running and the toolbar shows discovering_service; only the discovery result
                    // stops the timer.
                    connected = true;
                    account.setDeviceAddress(deviceAddress);
                    account.setState(2);

                    // A fresh Device for this address and account is built and stored through
                    // App.updateDevice, replacing any earlier object in this field.
                    device = new Device(deviceAddress);
                    device.setAccountId(accountId);
                    device.setConnect(connected);
                    App.updateDevice(device);

                    drawerFragment.closeDrawer();

                    statusResId = R.string.discovering_service;
                    setToolbarTitleRes(statusResId);
                    if (PopActivity.this.contentFragment == null
                            && drawerFragment != null) {
                        showFragment(drawerFragment.selectedPosition);
                    }
                    if (PopActivity.this.contentFragment != null
                            && PopActivity.this.contentFragment.isAdded()) {
                        ((MainFragment) contentFragment).progressBar.setVisibility(View.INVISIBLE);
                    }
                    refreshState("ACTION_GATT_CONNECTED");
                    drawerFragment.refreshCurrentAccount(connected);
                } else if ("com.vo.bct.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    L.d("GATT_SERVICES_DISCOVERED");
                    // The timeout is cancelled before any state changes, so onFinish cannot later
                    // mark a successful connection as failed.
                    connectTimer.cancel();
                    connected = true;

                    drawerFragment.closeDrawer();
                    if (device != null) {
                        device.setConnect(connected);
                    }
                    connecting = false;
                    account.setState(2);
                    if (PopActivity.this.contentFragment == null
                            && drawerFragment != null) {
                        showFragment(drawerFragment.selectedPosition);
                    }

                    if (PopActivity.this.contentFragment != null
                            && PopActivity.this.contentFragment.isAdded()) {
                        ((MainFragment) contentFragment).progressBar.setVisibility(View.INVISIBLE);
                        updateTitleAndMenu();
                    }
                    refreshState("ACTION_GATT_SERVICES_DISCOVERED");
                    drawerFragment.refreshCurrentAccount(connected);
                    Toast.makeText(PopActivity.this, R.string.connect_success,
                            Toast.LENGTH_LONG).show();

                } else if ("com.vo.bct.ACTION_GATT_SERVICES_DISCOVER_FAILURE".equals(action)) {
                    L.d("GATT_SERVICES_DISCOVER_FAILURE");
                    // Discovery failure also ends the attempt: the timeout stops, the device
                    // object is dropped and the account returns to state 0.
                    connectTimer.cancel();
                    connected = false;
                    device = null;
                    account.setState(0);
                    connecting = false;
                    if (PopActivity.this.contentFragment == null
                            && drawerFragment != null) {
                        showFragment(drawerFragment.selectedPosition);
                    }

                    if (PopActivity.this.contentFragment != null
                            && PopActivity.this.contentFragment.isAdded()) {
                        ((MainFragment) contentFragment).progressBar.setVisibility(View.INVISIBLE);
                        updateTitleAndMenu();
                    }
                    refreshState("SERVICES_DISCOVER_FAILURE");
                    drawerFragment.refreshCurrentAccount(connected);
                    Toast.makeText(PopActivity.this, R.string.connect_fail,
                            Toast.LENGTH_LONG).show();
                } else if ("com.vo.bct.ACTION_GATT_DISCONNECTED".equals(action)) {
                    L.d("GATT_DISCONNECTED");
                    // Cancelling disconnectTimer settles a pending disconnect. This branch also
                    // runs for any disconnect broadcast when no disconnect was requested.
                    disconnectTimer.cancel();
                    connected = false;
                    device = null;
                    account.setState(0);
                    connecting = false;
                    if (PopActivity.this.contentFragment == null
                            && drawerFragment != null) {
                        showFragment(drawerFragment.selectedPosition);
                    }

                    // Update the main fragment view.
                    if (PopActivity.this.contentFragment != null
                            && PopActivity.this.contentFragment.isAdded()) {
                        ((MainFragment) contentFragment).progressBar.setVisibility(View.INVISIBLE);
                        updateTitleAndMenu();
                    }
                    refreshState("ACTION_GATT_DISCONNECTED");
                    drawerFragment.refreshCurrentAccount(connected);
                    monitor = null;
                    Toast.makeText(PopActivity.this, R.string.disconnect_success,
                            Toast.LENGTH_LONG).show();
                } else if ("com.vo.bct.ACTION_DATA_AVAILABLE".equals(action)) {
                    L.w("GATT_DATA_AVAILABLE");
                    // Every data packet reasserts connected, state 2 and connecting false before
                    // its payload is parsed, so data alone marks the link as up.
                    connected = true;
                    account.setState(2);
                    if (device != null) {
                        device.setConnect(connected);
                    }
                    connecting = false;
                    refreshState("ACTION_DATA_AVAILABLE");
                    drawerFragment.refreshCurrentAccount(connected);
                    final byte[] data = intent
                            .getByteArrayExtra("com.vo.bct.EXTRA_DATA_RSSI");
                    // The bytes come from the extra named EXTRA_DATA_RSSI and are parsed as a
                    // temperature reading; handleTemperature ignores null or short arrays.
                    handleTemperature(data);
                }
            }
        }
    };

    /**
     * Change the color of the toolbar and of the status bar according to the new assigned color
     * resource ids.
     */
    private void setThemeColors(int toolbarColorId, int statusColorId) {
        // The toolbar color is applied only once the toolbar is bound.
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(toolbarColorId));
        }
        // The status bar color can only be set from Lollipop on, and it shows only with system bar
        // backgrounds drawn and translucency cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(statusColorId));
        }
    }

    private void setToolbarTitle(CharSequence text) {
        if (toolbar != null) {
            toolbar.setTitle(text);
        }
    }

    /**
     * Show warning.
     */
    private void showWarning(String accountId, float temperature) {
        // No WarningActivity starts while the application's warningActive flag is set. The result
        // returns to onActivityResult under request code 1007, which mutes the account.
        if (!((App) getApplication()).warningActive) {
            Intent intent = new Intent(this, WarningActivity.class);
            intent.putExtra("account_id", accountId);
            intent.putExtra("temperature", temperature);
            startActivityForResult(intent, 1007);
            overridePendingTransition(R.anim.pull_up_from_bottom_with_no_bounce, android.R.anim.fade_out);
        }
    }

    /**
     * Turns a data packet into a temperature, compares it with the current account's alarm
     * threshold to set the alarm flag and bar colors, and then hands the raw bytes to
     * MainFragment.
     */
    private void handleTemperature(byte[] data) {
        // Bytes 2 and 3 are read, so at least four bytes are required.
        if (data == null || data.length < 4) {
            return;
        }
        monitor = account.getCurMonitor();
        // Byte 2 supplies the whole degrees and the upper four bits of byte 3 the digit after the
        // point; the two are joined as text and parsed. Example: data[2]=36 and data[3]=0x50 give
        // 0x50>>4 & 0xf = 5, the string "36.5" and 36.5.
        float temperature = Float.valueOf(new StringBuilder().append(data[2]).append(".")
                .append((byte) (data[3] >> 4 & 0xf)).toString());

        // 1 means the temperature is shown in Fahrenheit.
        if (App.temperatureFormat == 1) {
            temperature = Utils.celsiusToFahrenheit(temperature);
        }
        L.i("temperature = " + temperature);
        // Reaching the threshold counts here (>=), unlike the strict > in warningReceiver and
        // onResume. With format 1, the converted value is compared against the Fahrenheit entry of
        // the array.
        if (temperature >= account.getAlarmTemperature()[App.temperatureFormat]) {
            setAlarm(true);
            setThemeColors(android.R.color.holo_red_light, android.R.color.holo_red_dark);
            // Show warning dialog.
            if (App.preferences.getBoolean("high_temperature_warning", true)
                    && !((App) getApplication()).warningActive && !account.isMuted()) {
                showWarning(account.getId(), temperature);
            }
        } else {
            setAlarm(false);
            if (connected) {
                setThemeColors(android.R.color.holo_green_light, android.R.color.holo_green_dark);
            } else {
                setThemeColors(R.color.actionbar_bg, R.color.status_bar_bg);
            }
        }
        if (contentFragment == null && drawerFragment != null) {
            showFragment(drawerFragment.selectedPosition);
        }
        // MainFragment receives the raw bytes, not the converted value.
        if (contentFragment != null && contentFragment.isAdded()) {
            ((MainFragment) contentFragment).onTemperatureData(data);
        }
    }

    /**
     * Show corresponding fragment.
     */
    private void showFragment(int position) {
        // Every call builds a new fragment and replaces the container, even for the position
        // already shown.
        FragmentManager fm = PopActivity.this.getFragmentManager();
        // With no accounts, the add-account screen is shown whatever the position.
        if (App.accounts == null || App.accounts.size() <= 0) {
            contentFragment = new AddAccountFragment();
        } else {
            contentFragment = MainFragment.newInstance(position);
        }
        // setRetainInstance keeps this fragment instance across configuration changes.
        contentFragment.setRetainInstance(true);
        // commit() is asynchronous, so the fragment may not be attached yet when this returns;
        // that is why callers check isAdded() before using it.
        fm.beginTransaction().replace(R.id.container, contentFragment).commit();
    }

    /**
     * Refreshes the options menu and the theme colors according to the state of
     * {@link #account}, then passes the message on to the temperature view.
     */
    private void refreshState(final String msg) {
        // Posted to the UI thread so callers on any thread can use it; all the work happens after
        // this method returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
                // Colors follow the account state, not the connected flag: state 2 gets green, and
                // every other state gets the default bars.
                if (account.getState() == 2) {
                    setThemeColors(android.R.color.holo_green_light,
                            android.R.color.holo_green_dark);
                } else {
                    setThemeColors(R.color.actionbar_bg, R.color.status_bar_bg);
                }
                if (PopActivity.this.contentFragment == null
                        && drawerFragment != null) {
                    showFragment(drawerFragment.selectedPosition);
                }
                if (contentFragment != null && contentFragment.isAdded()) {
                    ((MainFragment) contentFragment).updateTemperatureView(msg);
                }
            }
        });

    }

    /**
     * Set the {@link #alarming} value and invalidate the options menu.
     * <p>
     * Since this method may be called by other thread, the options menu is invalidated on the UI
     * thread.
     * </p>
     */
    private void setAlarm(boolean isAlarm) {
        // The flag changes at once; only the menu refresh is deferred to the UI thread.
        alarming = isAlarm;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Sets Toolbar title text with a string resource.
     */
    final void setToolbarTitleRes(int styleRes) {
        // Does nothing before the toolbar is bound.
        if (toolbar != null) {
            toolbar.setTitle(styleRes);
        }
    }

    private IntentFilter createRebootFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.vo.bct.ACTION_REBOOT");
        return intentFilter;
    }

    private IntentFilter createWarningFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.vo.bct.ACTION_SHOW_WARNING");
        return intentFilter;
    }

    /**
     * gattReceiver sees only broadcasts with these exact action strings and then tells them apart
     * by string comparison.
     */
    private IntentFilter createGattFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.vo.bct.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.vo.bct.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.vo.bct.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.vo.bct.ACTION_GATT_SERVICES_DISCOVER_FAILURE");
        intentFilter.addAction("com.vo.bct.ACTION_REMOTE_RSSI_READ");
        intentFilter.addAction("com.vo.bct.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Update {@link #toolbar} and {@link #invalidateOptionsMenu()}.
     * <p>
     * Since this method may be called by other thread, the options menu is invalidated on the UI
     * thread.
     * </p>
     */
    final void updateTitleAndMenu() {
        // A pending connect or disconnect shows its status text instead of the account title.
        if (!connecting) {
            setToolbarTitle(title);
        } else {
            setToolbarTitleRes(statusResId);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Connect to the Bluetooth Smart device.
     */
    private void connect() {
        // Does nothing without a bluetooth service. Otherwise it needs a free slot and then
        // enabled Bluetooth, and it toasts or offers the enable dialog when either is missing;
        // that dialog's OK result comes back into connect through request code 1001.
        if (((App) getApplication()).bluetoothService != null) {
            if (((App) getApplication()).hasFreeSlot()) {
                if (((App) getApplication()).bluetoothService.isBluetoothEnabled()) {
                    // Nothing is sent when already connected or when there is no address.
                    if (!connected && !TextUtils.isEmpty(deviceAddress)) {
                        // State 1 with the connecting status marks the account as busy for the
                        // drawer callbacks and the menu, until a broadcast or connectTimer resets
                        // it.
                        connecting = true;
                        statusResId = R.string.connecting;
                        account.setState(1);
                        setToolbarTitleRes(statusResId);
                        if (contentFragment == null
                                && drawerFragment != null) {
                            showFragment(drawerFragment.selectedPosition);
                        }

                        // Update the main fragment view.
                        if (PopActivity.this.contentFragment != null
                                && PopActivity.this.contentFragment.isAdded()) {
                            ((MainFragment) contentFragment).progressBar
                                    .setVisibility(View.VISIBLE);
                        }
                        L.i("connecting: " + deviceAddress);
                        // The timeout starts before the request, so a connect call that never
                        // produces a broadcast still ends after 40 seconds.
                        connectTimer.start();
                        // The connect request is made inside the log call; it runs every time, and
                        // only its result is logged.
                        L.d("Connect request result="
                                + ((App) getApplication()).bluetoothService.connect(deviceAddress));
                    }
                } else {
                    showBluetoothDialog();
                }
            } else {
                Toast.makeText(this, R.string.no_free_slot, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Disconnect existing connection.
     */
    final void disconnect() {
        // Unlike connect, this does not check the connected flag. State 3 and the disconnecting
        // status last until GATT_DISCONNECTED arrives or disconnectTimer finishes.
        if (((App) getApplication()).bluetoothService != null
                && !TextUtils.isEmpty(deviceAddress)) {
            connecting = true;
            statusResId = R.string.disconnecting;
            account.setState(3);
            setToolbarTitleRes(statusResId);
            if (contentFragment == null
                    && drawerFragment != null) {
                showFragment(drawerFragment.selectedPosition);
            }
            // Update the main fragment view.
            if (PopActivity.this.contentFragment != null
                    && PopActivity.this.contentFragment.isAdded()) {
                ((MainFragment) contentFragment).progressBar.setVisibility(View.VISIBLE);
            }
            disconnectTimer.start();
            ((App) getApplication()).bluetoothService.disconnect(deviceAddress);
        }
    }

    /**
     * Show disconnect dialog, if user choose 'Yes', disconnect, else, cancel.
     */
    private void showDisconnectDialog() {
        // Only OK disconnects; cancel leaves the connection as it is.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_warn);
        builder.setMessage(R.string.dialog_message_disconnect);
        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnect();
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Used after the current account has been deleted. Disconnects the device first if it is
     * connected, then updates the account list.
     */
    private void cancelConnection() {
        // Nothing is sent when not connected; in both cases the drawer updates its account list
        // afterwards.
        if (connected) {
            // Unlike disconnect, this leaves connecting false, so later title updates show the
            // title rather than the disconnecting status.
            connecting = false;
            statusResId = R.string.disconnecting;
            account.setState(3);
            Toast.makeText(this, statusResId, Toast.LENGTH_LONG).show();
            setToolbarTitleRes(statusResId);
            if (contentFragment == null
                    && drawerFragment != null) {
                showFragment(drawerFragment.selectedPosition);
            }
            // Update the main fragment view.
            if (PopActivity.this.contentFragment != null
                    && PopActivity.this.contentFragment.isAdded()) {
                ((MainFragment) contentFragment).progressBar.setVisibility(View.VISIBLE);
            }
            disconnectTimer.start();
            ((App) getApplication()).bluetoothService.disconnect(deviceAddress);
        }
        drawerFragment.updateAccountList();
    }

    /**
     * Makes the account at position current and copies its saved state into the flags and device.
     * With no accounts only the title changes, and the previous account fields stay as they were.
     */
    public void onSectionAttached(int position) {
        if (App.accounts == null || App.accounts.size() == 0) {
            title = getString(R.string.title_empty);
        } else {
            account = App.accounts.get(position);
            accountId = account.getId();
            title = account.getName();
            L.d("onSectionAttached, mTitle = " + title + ", mAccount = "
                    + account.getDeviceAddress());
            deviceAddress = account.getDeviceAddress();
            // The same state mapping as in onNavigationDrawerItemSelected; any state outside 0 to
            // 3 leaves connecting unchanged.
            if (account.getState() == 2) {
                connecting = false;
                connected = true;
                setThemeColors(android.R.color.holo_green_light, android.R.color.holo_green_dark);
            } else {
                connected = false;
                setThemeColors(R.color.actionbar_bg, R.color.status_bar_bg);
                if (account.getState() == 1
                        || account.getState() == 3) {
                    connecting = true;
                } else if (account.getState() == 0) {
                    connecting = false;
                }
            }
            // The device object is found by address, and its connect flag is aligned with the
            // state just read.
            device = App.findDeviceByAddress(deviceAddress);
            if (device != null) {
                device.setConnect(connected);
            }
            updateTitleAndMenu();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String accountId, boolean isFirst) {
        // The drawer reports a change by position only; after a delete another account can take
        // the same position, so a new id also rebuilds the content.
        if (isFirst || !TextUtils.equals(accountId, this.accountId)) {
            showFragment(position);
        }
        // An empty id keeps the current account. Otherwise the account is reloaded by id and
        // getName is called on it, so the id must belong to a stored account.
        if (!TextUtils.isEmpty(accountId)) {
            this.accountId = accountId;
            account = App.findAccountById(this.accountId);
            title = account.getName();
            L.d("onNavigationDrawerItemSelected, mTitle = " + title + ", mAccount = "
                    + account.getDeviceAddress());

            if (account.getState() == 2) {
                connecting = false;
                connected = true;
                setThemeColors(android.R.color.holo_green_light, android.R.color.holo_green_dark);
            } else {
                connected = false;
                setThemeColors(R.color.actionbar_bg, R.color.status_bar_bg);
                if (account.getState() == 1
                        || account.getState() == 3) {
                    connecting = true;
                } else if (account.getState() == 0) {
                    connecting = false;
                }
            }
            refreshState("onNavigationDrawerItemSelected");
            updateTitleAndMenu();
            deviceAddress = account.getDeviceAddress();
            device = App.findDeviceByAddress(deviceAddress);
            if (device != null) {
                device.setConnect(connected);
            }
        }
    }

    /**
     * Offers the system Bluetooth enable request; its result returns as request code 1001, and
     * onActivityResult connects on RESULT_OK.
     */
    protected void showBluetoothDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_bluetooth_not_enable);
        builder.setMessage(R.string.dialog_message_bluetooth_not_enabled);
        builder.setPositiveButton(R.string.menu_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, 1001);
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });
        AlertDialog ad = builder.create();
        ad.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001
                && resultCode == RESULT_OK) {
            L.d("connect");
            connect();
        } else if (requestCode == 1002
                && resultCode == RESULT_OK) {
            // On RESULT_OK the scan result is expected to carry new_device_address. The field is
            // overwritten even when the address is empty, but only a non-empty address is saved on
            // the account, written to App.database and connected.
            deviceAddress = data.getStringExtra("new_device_address");
            if (!TextUtils.isEmpty(deviceAddress)) {
                account.setDeviceAddress(deviceAddress);
                App.database.update(account);
                // Skipped while another connect or disconnect is pending.
                if (!connecting) {
                    connect();
                }
            }
        } else if (requestCode == 1003) {
            // 1001 is returned when the account was deleted.
            if (resultCode == 1001) {
                // account still refers to the deleted account here; cancelConnection uses it to
                // disconnect before the drawer list is refreshed.
                title = getString(R.string.title_empty);
                updateTitleAndMenu();
                cancelConnection();
            } else {
                // Any other result reloads the possibly edited name and the drawer list, then
                // refreshes the account view.
                title = account.getName();
                updateTitleAndMenu();
                drawerFragment.reloadAccountList();
                if (contentFragment == null
                        && drawerFragment != null) {
                    showFragment(drawerFragment.selectedPosition);
                }
                // Update edited account info on GUI.
                if (contentFragment != null && contentFragment.isAdded()) {
                    ((MainFragment) contentFragment).updateAccountView(account);
                }
            }
        } else if (requestCode == 1004 && resultCode == RESULT_OK) {
            String newAccountId = data.getStringExtra("new_account_id");
            drawerFragment.selectNewAccount(newAccountId);
        } else if (requestCode == 1007 && resultCode != RESULT_CANCELED) {
            // Any result except cancel mutes the warned account through App.muteWarning with the
            // argument 10. The id comes from the returned intent, which must therefore be present.
            setAlarm(false);
            Toast.makeText(PopActivity.this, R.string.muted_warning, Toast.LENGTH_LONG).show();
            String accountId = data.getStringExtra("account_id");
            ((App) getApplication()).muteWarning(accountId, 10);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d("onCreate");
        setContentView(R.layout.activity_main);
        // Injection must come first: toolbar and drawerLayout stay null until it runs, and both
        // are used next.
        ButterKnife.inject(this);
        setSupportActionBar(toolbar);

        // Hide the default toolbar title.
        toolbar.setTitle("");
        App.applyTitleTypeface(toolbar);

        // Set up the drawer.
        drawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(
                R.id.navigation_drawer);
        // getTitle() supplies the initial title until an account is attached.
        title = getTitle();
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);

        // Register the reboot and warning receivers.
        registerReceiver(rebootReceiver, createRebootFilter());
        registerReceiver(warningReceiver, createWarningFilter());

        // If we need to add an account.
        if (getIntent().getBooleanExtra("add_account_first", false)) {
            // Set the flag, otherwise we will be repeatedly asked.
            App.preferences.edit().putBoolean("showed_first_ad", true).commit();
            // The result comes back as request code 1004, which tells the drawer to select the new
            // account.
            startActivityForResult(new Intent(this, AddAccountActivity.class), 1004);
            overridePendingTransition(R.anim.pull_up_from_bottom_with_no_bounce, android.R.anim.fade_out);
        }

        // If Bluetooth cannot be initialized, tell the user and quit.
        if (((App) getApplication()).bluetoothService != null
                && !((App) getApplication()).bluetoothService.initialize()) {
            L.e("Unable to initialize Bluetooth");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_warn);
            builder.setMessage(R.string.bluetooth_not_available_tip);
            builder.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.setCancelable(false);
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, this activity adds none of its own items.
        if (!drawerFragment.isDrawerOpen()) {
            // With no accounts the menu stays empty, and the tip is toasted each time the menu is
            // rebuilt, including after every invalidateOptionsMenu.
            if (App.accounts == null || App.accounts.size() <= 0) {
                Toast.makeText(PopActivity.this, R.string.account_empty_tip, Toast.LENGTH_LONG)
                        .show();
                return true;
            }
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);
            // The title only: invalidating the menu here would rebuild it again and again.
            if (!connecting) {
                setToolbarTitle(title);
            } else {
                setToolbarTitleRes(statusResId);
            }

            // Show changed icons according to different connection state.
            menu.findItem(R.id.action_connect).setIcon(
                    new IconDrawable(this, Iconify.IconValue.fa_toggle_off)
                            .colorRes(android.R.color.white).actionBarSize());
            menu.findItem(R.id.action_disconnect).setIcon(
                    new IconDrawable(this, Iconify.IconValue.fa_toggle_on)
                            .colorRes(android.R.color.white).actionBarSize());
            // Exactly one of connect and disconnect is visible, chosen by the connected flag.
            if (connected) {
                menu.findItem(R.id.action_connect).setVisible(false);
                menu.findItem(R.id.action_disconnect).setVisible(true);
            } else {
                menu.findItem(R.id.action_connect).setVisible(true);
                menu.findItem(R.id.action_disconnect).setVisible(false);
            }
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d("onDestroy");
        // A pending connection keeps its timeout while the screen pauses, until it is destroyed.
        connectTimer.cancel();
        disconnectTimer.cancel();
        // gattReceiver is not unregistered here because onPause already did that.
        unregisterReceiver(rebootReceiver);
        unregisterReceiver(warningReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // While connected, back asks whether to disconnect instead of leaving.
            if (account != null && account.getState() == 2) {
                showDisconnectDialog();
            } else {
                // Leaving needs two presses within 2000 ms. Example: a press at t=10000 toasts and
                // stores 10000; a second press at 11500 gives 1500, which is not above 2000, so
                // the activity finishes, while a press at 12500 would toast again.
                if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                    Toast.makeText(getApplicationContext(), R.string.double_back, Toast.LENGTH_SHORT)
                            .show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    finish();
                    overridePendingTransition(R.anim.fade_in_effect, R.anim.fade_out_effect);
                }
            }
            // Back presses are consumed in every case.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * Makes the icons of the overflow menu visible through reflection.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            // Matches the menu class by simple name only, then calls its hidden
            // setOptionalIconsVisible(true) through reflection; any failure is printed and the
            // menu still opens.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible",
                            Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            case R.id.action_connect:
                L.d("connect");
                // An account that has an address connects, or toasts its current status while a
                // request is pending.
                if (!TextUtils.isEmpty(deviceAddress)) {
                    if (!connecting) {
                        connect();
                    } else {
                        Toast.makeText(this, statusResId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No device address for current account, connect to new device.
                    if (((App) getApplication()).bluetoothService != null
                            && ((App) getApplication()).bluetoothService.isBluetoothEnabled()) {
                        // The scan result returns under request code 1002, which stores the chosen
                        // address and connects to it.
                        Intent intent = new Intent(this, RippleDeviceScanActivity.class);
                        startActivityForResult(intent, 1002);
                    } else {
                        showBluetoothDialog();
                    }
                }
                return true;
            case R.id.action_disconnect:
                if (!TextUtils.isEmpty(deviceAddress)) {
                    if (!connecting) {
                        showDisconnectDialog();
                    } else {
                        Toast.makeText(this, statusResId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case R.id.action_overlay_setting:
                Intent i = new Intent(this, HeaderOverlayConfigurationActivity.class);
                // Edits go through request code 1003, whose result code also signals that the
                // account was deleted.
                i.putExtra("account_id", accountId);
                startActivityForResult(i, 1003);
                return true;
            case R.id.action_simple_history_chart:
                Intent historyIntent = new Intent(this, SimpleHistoricalActivity.class);
                historyIntent.putExtra("account_id", account.getId());
                startActivity(historyIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.d("onPause");
        // GATT broadcasts are handled only between onResume and onPause.
        unregisterReceiver(gattReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d("onResume");
        // Registered on every resume to pair with the unregister in onPause.
        registerReceiver(gattReceiver, createGattFilter());
        // Replays a warning passed in the launching intent, using the same five conditions as
        // warningReceiver.
        float temperature = getIntent().getFloatExtra("warning_temperature", 0);
        String accountId = getIntent().getStringExtra("account_id");
        Account account = App.findAccountById(accountId);
        if (account != null && !account.isMuted() && !((App) getApplication()).warningActive
                && App.preferences.getBoolean("high_temperature_warning", true)
                && temperature > account.getAlarmTemperature()[App.temperatureFormat]) {
            showWarning(accountId, temperature);
            // The launch's warning is shown once, not again on each resume.
            getIntent().removeExtra("account_id");
        }
    }

}
