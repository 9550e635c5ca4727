/*
 * Loads shared state once per process in onCreate and exposes it through static fields:
 * preferences, the database and its accounts, the device list, typefaces, date formats,
 * temperature units and the avatar folder. It binds the Bluetooth LE service and registers
 * gattReceiver, so that a services-discovered broadcast turns on measurement notifications for
 * that address. A map of measuring addresses, capped at three by addMeasuringDevice, tracks which
 * devices are in use, and adding or removing one updates the linked account. Warnings share one
 * ringtone player, the vibrator and a keyguard lock set up in onCreate. Static helpers classify
 * body position from sensor bytes and style chart data sets.
 */
package com.bralalia.babycare;

import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import com.github.mikephil.charting.data.LineDataSet;
import com.umeng.analytics.MobclickAgent;
import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.Device;
import com.bralalia.babycare.service.BluetoothLeService;
import com.bralalia.babycare.service.GattAttributes;
import com.bralalia.babycare.utils.Constant;
import com.bralalia.babycare.utils.L;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;

public class App extends Application implements FinalDb.DbUpdateListener
{
    /**
     * Assigned in onCreate and null until then; the preference listener and the warning and
     * language code all read through it.
     */
    public static SharedPreferences preferences;

    /**
     * Parsed from the temperature_format preference: 1 selects Fahrenheit units and any other
     * number Celsius. getPosition also uses it as an array index.
     */
    public static int temperatureFormat;

    public static String temperatureUnit;

    public static String temperatureUnitShort;

    public static FinalDb database;

    public static Typeface bookTypeface;
    public static Typeface mediumTypeface;
    public static Typeface lcdTypeface;
    public static Typeface iconTypeface;
    public static Typeface positionTypeface;

    public static File avatarDir;

    public static SimpleDateFormat shortDateFormat;
    public static SimpleDateFormat longDateFormat;
    public static SimpleDateFormat dateTimeFormat;

    /**
     * Filled in onCreate with six arrays from Constant; their order fixes the indices 0 to 5 that
     * detectPosition returns and getPosition reads.
     */
    private static ArrayList<int[]> positions = new ArrayList<int[]>();

    /**
     * Set when the bind is requested, so unbindBluetoothService undoes a binding at most once per
     * bind.
     */
    private boolean serviceBound;
    /**
     * Null until onServiceConnected delivers the binder, and null again after the service
     * disconnects.
     */
    protected BluetoothLeService bluetoothService;

    public static ArrayList<Account> accounts;
    public static ArrayList<Device> devices;

    /**
     * Latest reading per device address. The key set doubles as the set of measuring devices, so
     * its size is the slot count compared with 3.
     */
    private HashMap<String, Float> temperatures = new HashMap<String, Float>(3);

    private String selectedAddress;

    public boolean warningActive;
    MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    /**
     * Created in onCreate; stopWarning re-enables it to lock the screen again.
     */
    public KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Takes a position index from detectPosition and returns the element at index
     * temperatureFormat of the array stored for it; an index outside 0 to 5, or past that array's
     * end, throws.
     */
    public static int getPosition(int position)
    {
        return positions.get(position)[temperatureFormat];
    }

    /**
     * Reads bytes 4, 5 and 6 of a packet as signed axis values (a raw byte of 200 reads as -56)
     * and returns a position index. A position matches when one axis is beyond ±30 in a set
     * direction and the other two lie within ±30. Left-hand wear swaps the results for x (2 and 3)
     * and for z (0 and 1). Example: (50, 5, -10) gives 3 on the right hand and 2 on the left.
     * Packets shorter than seven bytes throw.
     */
    public static int detectPosition(byte[] data, boolean isRightHand)
    {
        byte x = data[4], y = data[5], z = data[6];

        L.i("isRightHand = " + isRightHand + ", position = (" + x + ", " +
                y + ", " + z + ")");

        // The comparisons are strict, so an axis at exactly 30 or -30 counts as near zero rather
        // than as a tilt.
        int POSITION_THRESHOLD = 30;

        if (isRightHand)
        {
            if (Math.abs(x) <= POSITION_THRESHOLD &&
                    y < -POSITION_THRESHOLD &&
                    Math.abs(z) <= POSITION_THRESHOLD)
            {
                L.i("坐");
                return 4;
            }
            else if (x > POSITION_THRESHOLD &&
                    Math.abs(y) <= POSITION_THRESHOLD &&
                    Math.abs(z) <= POSITION_THRESHOLD)
            {
                L.i("躺");
                return 3;
            }
            else if (x < -POSITION_THRESHOLD &&
                    Math.abs(y) <= POSITION_THRESHOLD &&
                    Math.abs(z) <= POSITION_THRESHOLD)
            {
                L.i("趴");
                return 2;
            }
            else if (Math.abs(x) <= POSITION_THRESHOLD &&
                    Math.abs(y) <= POSITION_THRESHOLD &&
                    z < -POSITION_THRESHOLD)
            {
                L.i("左");
                return 1;
            }
            else if (Math.abs(x) <= POSITION_THRESHOLD &&
                    Math.abs(y) <= POSITION_THRESHOLD &&
                    z > POSITION_THRESHOLD)
            {
                L.i("右");
                return 0;
            }
            else if (Math.abs(x) <= POSITION_THRESHOLD &&
                    y > POSITION_THRESHOLD &&
                    Math.abs(z) <= POSITION_THRESHOLD)
            {
                L.i("倒");
                return 5;
            }
        }
        else
        {
            if (Math.abs(x) <= POSITION_THRESHOLD &&
                    y < -POSITION_THRESHOLD &&
                    Math.abs(z) <= POSITION_THRESHOLD)
            {
                L.i("坐");
                return 4;
            }
            else if (x > POSITION_THRESHOLD &&
                    Math.abs(y) <= POSITION_THRESHOLD &&
                    Math.abs(z) <= POSITION_THRESHOLD)
            {
                L.i("趴");
                return 2;
            }
            else if (x < -POSITION_THRESHOLD &&
                    Math.abs(y) <= POSITION_THRESHOLD &&
                    Math.abs(z) <= POSITION_THRESHOLD)
            {
                L.i("躺");
                return 3;
            }
            else if (Math.abs(x) <= POSITION_THRESHOLD &&
                    Math.abs(y) <= POSITION_THRESHOLD &&
                    z < -POSITION_THRESHOLD)
            {
                L.i("右");
                return 0;
            }
            else if (Math.abs(x) <= POSITION_THRESHOLD &&
                    Math.abs(y) <= POSITION_THRESHOLD &&
                    z > POSITION_THRESHOLD)
            {
                L.i("左");
                return 1;
            }
            else if (Math.abs(x) <= POSITION_THRESHOLD &&
                    y > POSITION_THRESHOLD && Math.abs(z) <= POSITION_THRESHOLD)
            {
                L.i("倒");
                return 5;
            }
        }

        // Reached when no rule matches, such as when two axes are both beyond the threshold; the
        // result is then the same index 0 as a real position.
        return 0;
    }

    /**
     * Styles the given data set in place and returns the same object, so the call can be chained.
     * Colors come from the platform holo blue resources, and the dash pattern is 10 units drawn
     * and 5 skipped, starting at phase 0.
     */
    public static LineDataSet styleBlueDataSet(LineDataSet dataSet, Context context)
    {
        dataSet.b(true);
        dataSet.a(false);
        dataSet.i(80);
        dataSet.enableDashedLine(10.0f, 5.0f, 0.0f);

        int color = context.getResources().getColor(android.R.color.holo_blue_dark);
        int color2 = context.getResources().getColor(android.R.color.holo_blue_light);

        dataSet.setColor(color);
        dataSet.g(color);
        dataSet.h(color2);

        dataSet.a(Color.rgb(190, 190, 190));
        dataSet.b(1f);
        dataSet.a(2f);

        return dataSet;
    }

    /**
     * Same in-place styling as styleBlueDataSet, but with holo purple, a 3 on and 7 off dash, and
     * fewer settings applied.
     */
    public static LineDataSet stylePurpleDataSet(LineDataSet dataSet, Context context)
    {
        dataSet.enableDashedLine(3.0f, 7.0f, 0.0f);
        dataSet.a(false);

        int color1 = context.getResources().getColor(android.R.color.holo_purple);

        dataSet.setColor(color1);
        dataSet.g(color1);

        dataSet.a(Color.rgb(190, 190, 190));
        dataSet.b(1f);
        dataSet.a(2f);

        return dataSet;
    }

    /**
     * A null or empty address returns null without scanning. Otherwise the first device whose
     * address is exactly equal (case-sensitive) is returned, or null; devices must already have
     * been created in onCreate.
     */
    public static Device findDeviceByAddress(String address)
    {
        if (!TextUtils.isEmpty(address))
            for (Device device : devices)
                if (address.equals(device.getAddress()))
                    return device;

        return null;
    }

    /**
     * Replaces the static list with every Account row. A null result from findAll becomes an empty
     * list, so the lookups below can always iterate.
     */
    public static void loadAccounts()
    {
        accounts = (ArrayList<Account>) database.findAll(Account.class);

        if (accounts == null)
            accounts = new ArrayList<Account>();
    }

    /**
     * Reaches the toolbar's private title view by reflection. getDeclaredField searches only the
     * exact runtime class, and on either exception the title keeps its default typeface.
     */
    public static void applyTitleTypeface(Toolbar toolbar)
    {
        TextView toolbarTitle = null;

        try
        {
            Field mTitleTextViewField = toolbar.getClass().getDeclaredField("mTitleTextView");
            mTitleTextViewField.setAccessible(true);
            toolbarTitle = (TextView) mTitleTextViewField.get(toolbar);
        }
        catch (NoSuchFieldException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }

        if (toolbarTitle != null)
            toolbarTitle.setTypeface(App.mediumTypeface);
    }

    /**
     * Matches by id rather than by reference, so a separately loaded copy of the same account
     * works too.
     */
    public static void removeAccount(Account account)
    {
        for (Account acc : accounts)
        {
            if (acc.getId().equals(account.getId()))
            {
                accounts.remove(acc);
                // Stopping right after the removal is required: continuing a for-each loop over a
                // list it has just changed would throw ConcurrentModificationException. Only the
                // first match is removed.
                break;
            }
        }
    }

    /**
     * Replaces any stored device with the same address and appends the new one, so it moves to the
     * end. With no match, remove(null) changes nothing and the device is simply added.
     */
    public static void updateDevice(Device device)
    {
        devices.remove(findDeviceByAddress(device.getAddress()));
        devices.add(device);
    }

    /**
     * Takes {language, country}. For example, "zh-rCN".split("-r") gives {"zh", "CN"}. split drops
     * trailing empty strings, so "en-r" yields only {"en"}, which means no country.
     */
    private void applyLocale(String language[])
    {
        Locale locale = new Locale(language[0], language.length > 1 ? language[1] : "");
        // Later Locale.getDefault calls, including those in the language listener, now report this
        // locale instead of the system one.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    /**
     * Same lookup as findDeviceByAddress, over accounts by id; loadAccounts must have run first.
     */
    public static Account findAccountById(String accountId)
    {
        if (!TextUtils.isEmpty(accountId))
            for (Account account : accounts)
                if (accountId.equals(account.getId()))
                    return account;

        return null;
    }

    /**
     * getSupportedServices may return null, and then nothing is enabled. Only the measurement
     * characteristic gets notifications. UUID.toString is lower-case, so TEMPERATURE_MEASUREMENT must
     * be lower-case to match.
     */
    final void enableNotifications(String address)
    {
        List<BluetoothGattService> gattServices = bluetoothService.getSupportedServices(address);

        if (gattServices != null)
            for (BluetoothGattService gattService : gattServices)
            {
                L.v("service: " + gattService.getUuid());
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();

                // Every characteristic of every service is checked, so the measurement
                // characteristic is enabled under whichever service it appears.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
                {
                    L.v("chara: " + gattCharacteristic.getUuid());
                    if (GattAttributes.TEMPERATURE_MEASUREMENT.equals(gattCharacteristic.getUuid().toString()))
                        bluetoothService.setNotification(address, gattCharacteristic, true);
                }
            }
    }

    /**
     * Built fresh on each call. Its six actions are the ones gattReceiver compares against, so a
     * new action must be added in both places.
     */
    private static IntentFilter createGattIntentFilter()
    {
        final IntentFilter gattFilter = new IntentFilter();
        gattFilter.addAction("com.vo.bct.ACTION_GATT_CONNECTED");
        gattFilter.addAction("com.vo.bct.ACTION_GATT_DISCONNECTED");
        gattFilter.addAction("com.vo.bct.ACTION_GATT_SERVICES_DISCOVERED");
        gattFilter.addAction("com.vo.bct.ACTION_GATT_SERVICES_DISCOVER_FAILURE");
        gattFilter.addAction("com.vo.bct.ACTION_REMOTE_RSSI_READ");
        gattFilter.addAction("com.vo.bct.ACTION_DATA_AVAILABLE");

        return gattFilter;
    }

    /**
     * Overwrites the reading for the address. Unlike addMeasuringDevice it applies no three-entry
     * cap, and a new address here counts as a measuring device.
     */
    public void putTemperature(String address, float temperature)
    {
        temperatures.put(address, temperature);
    }

    /**
     * Mutes the account now, then unmutes it when the timer ends and broadcasts so warnings can
     * resume. Example: 5 minutes gives a 300000 ms timer. The duration is computed in int, so more
     * than 35791 minutes overflows. The timer holds the account object itself, not its id.
     */
    public void muteWarning(String accountId, int minutes)
    {
        final Account account = findAccountById(accountId);

        account.setIsMuted(true);

        // CountDownTimer posts its callbacks through a Handler bound to the calling thread's
        // Looper, so this must run on a thread that has one, such as the main thread.
        new CountDownTimer(minutes * 60 * 1000, 1 * 60 * 1000)
        {
            // Fires every minute but does nothing; only onFinish has an effect.
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                account.setIsMuted(false);

                Intent intent = new Intent("com.vo.bct.ACTION_RESUME_WARNING_ALERT");
                sendBroadcast(intent);
            }
        }.start();
    }

    /**
     * Its callbacks arrive on the main thread. Code using bluetoothService must expect null before
     * the first connection and after a disconnect.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            bluetoothService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. serviceBound records that a
     * binding exists for unbindBluetoothService to undo.
     */
    public void bindBluetoothService()
    {
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    public void unbindBluetoothService()
    {
        // After the first call clears the flag, later calls do nothing.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;

            // Unbinding only drops this binding. stopSelf also ends the service if it was started;
            // before the connection arrives, or after it dropped, there is no service to stop.
            if (bluetoothService != null)
                bluetoothService.stopSelf();
        }
    }

    public void setSelectedAddress(String address)
    {
        selectedAddress = address;
    }

    /**
     * startWarning runs this on a separate thread; a failure there is only logged.
     */
    public Runnable ringtoneStarter = new Runnable()
    {
        public void run()
        {
            // The player is prepared in onCreate only when the alarm volume is non-zero; an
            // unprepared player refuses to start, and the warning stays silent.
            try
            {
                ringtonePlayer.start();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * A starter thread is created only when the player is idle, so repeated calls do not stack
     * starts. Vibration follows its own preference, which defaults to on.
     */
    public void startWarning()
    {
        if (!ringtonePlayer.isPlaying())
            new Thread(ringtoneStarter).start();

        if (preferences.getBoolean("high_temperature_warning_vibrate", true))
        {
            // 从下标 2 开始循环震动
            long[] pattern = {100, 400, 100, 400};
            // The pattern alternates off and on times in ms: wait 100, buzz 400, wait 100, buzz
            // 400. With repeat index 2, the first pass plays all four entries and then the last
            // two loop until stopWarning cancels them.
            vibrator.vibrate(pattern, 2);
        }
    }

    /**
     * Returns false when three addresses are already held, even if this address is one of them.
     * Otherwise it stores a 0 placeholder reading, or resets an existing one, and returns true.
     * The linked account gets state 2 and is unmuted only when a slot is free, and an address with
     * no known device is still added.
     */
    public boolean addMeasuringDevice(String address)
    {
        Device device = findDeviceByAddress(address);

        if (device != null && !TextUtils.isEmpty(device.getAccountId()) && temperatures.size() < 3)
        {
            Account account = findAccountById(device.getAccountId());

            account.setState(2);
            account.setIsMuted(false);
        }

        if (temperatures.size() < 3)
        {
            temperatures.put(address, 0f);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Same limit of three as addMeasuringDevice.
     */
    public boolean hasFreeSlot()
    {
        return temperatures.size() < 3;
    }

    public boolean hasMeasuringDevices()
    {
        return temperatures.size() > 0;
    }

    /**
     * Unboxing the map value throws NullPointerException for an address that was never added or
     * has been removed.
     */
    public float getTemperature(String address)
    {
        return temperatures.get(address);
    }

    public void stopWarning()
    {
        // Paused and rewound rather than stopped, so the player stays prepared for the next warning.
        if (ringtonePlayer.isPlaying())
        {
            ringtonePlayer.pause();
            ringtonePlayer.seekTo(0);
        }

        // Cancelled whatever the setting is now: it may have been turned off while vibrating.
        vibrator.cancel();

        // The service unlocks the screen for a warning; dismissing it locks the screen again.
        keyguardLock.reenableKeyguard();
    }

    public String getSelectedAddress()
    {
        return selectedAddress;
    }

    /**
     * Undoes addMeasuringDevice: the linked account goes back to state 0 and is unmuted, and the
     * slot is freed. Removing an address that is not in the map changes nothing there, but its
     * account is still reset.
     */
    public void removeMeasuringDevice(String address)
    {
        Device device = findDeviceByAddress(address);

        if (device != null && !TextUtils.isEmpty(device.getAccountId()))
        {
            Account account = findAccountById(device.getAccountId());

            account.setState(0);
            account.setIsMuted(false);
        }

        temperatures.remove(address);
    }

    /**
     * Registered in onCreate with createGattIntentFilter. Only the services-discovered action does
     * anything, because notifications can be enabled once the service list exists; the other
     * actions only log.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Read for every action, though only the discovery branch uses it.
            final String address = intent.getStringExtra("com.vo.bct.EXTRA_DATA_ADDRESS");

            if ("com.vo.bct.ACTION_GATT_CONNECTED".equals(action))
            {
                L.i("APP_GATT_CONNECTED");
            }
            else if ("com.vo.bct.ACTION_GATT_DISCONNECTED".equals(action))
            {
                L.i("APP_GATT_DISCONNECTED");
            }
            else if ("com.vo.bct.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                L.i("APP_GATT_SERVICES_DISCOVERED");

                enableNotifications(address);
            }
            else if ("com.vo.bct.ACTION_GATT_SERVICES_DISCOVER_FAILURE".equals(action))
            {
                L.i("APP_GATT_SERVICES_DISCOVER_FAILURE");
            }
            else if ("com.vo.bct.ACTION_REMOTE_RSSI_READ".equals(action))
            {
                L.i("APP_GATT_REMOTE_RSSI_READ");
            }
            else if ("com.vo.bct.ACTION_DATA_AVAILABLE".equals(action))
            {
                L.i("APP_GATT_DATA_AVAILABLE");
            }
        }
    };

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * passed inline could be garbage collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key)
        {
            L.e("onSharedPreferenceChanged");
            if ("temperature_format".equals(key))
            {
                Intent intent = new Intent();
                intent.setAction("com.vo.bct.ACTION_TEMP_FORMAT_CHANGE");
                sendBroadcast(intent);

                // parseInt throws NumberFormatException if the stored value is not numeric.
                temperatureFormat = Integer.parseInt(preferences.getString("temperature_format", "0"));

                if (temperatureFormat == 1)
                {
                    temperatureUnit = getString(R.string.fahrenheit);
                    temperatureUnitShort = getString(R.string.f);
                }
                else
                {
                    temperatureUnit = getString(R.string.celsius);
                    temperatureUnitShort = getString(R.string.c);
                }
            }
            else if ("language".equals(key))
            {
                String language = preferences.getString("language", "");

                L.e("onSharedPreferenceChanged language: " + language);

                // "-r" is the marker for following the system language. By now Locale.getDefault
                // may reflect an earlier applyLocale, so the locale recorded in onCreate is
                // preferred and the current default is only the fallback.
                if ("-r".equals(language))
                {
                    String defaultLanguage =
                            Locale.getDefault().getLanguage() + "-r" + Locale.getDefault().getCountry();

                    language = preferences.getString("defaultLanguage", defaultLanguage);

                    L.e("onSharedPreferenceChanged defaultLanguage: " + language);
                }

                // Example: "en-rUS" splits into {"en", "US"}.
                applyLocale(language.split("-r"));
                Intent intent = new Intent("com.vo.bct.ACTION_REBOOT");
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Runs once per process before any activity, and sets the static fields other classes read.
     * Order matters here: preferences must exist before the listener is registered and the
     * language is checked, and the database must exist before loadAccounts.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        L.e("onCreate()");

        MobclickAgent.c(this);
        registerReceiver(gattReceiver, createGattIntentFilter());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        PackageManager manager = getPackageManager();
        PackageInfo info;

        try
        {
            info = manager.getPackageInfo(getPackageName(), 0);

            if (info != null)
                database = FinalDb.create(this, "vzoBct", false, info.versionCode, this);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        loadAccounts();

        devices = new ArrayList<Device>();
        // Filled once per process; these adds give indices 0 to 5, matching detectPosition's
        // return values.
        positions.add(Constant.POS_RIGHT);
        positions.add(Constant.POS_LEFT);
        positions.add(Constant.POS_LIE);
        positions.add(Constant.POS_LYING);
        positions.add(Constant.POS_SIT);
        positions.add(Constant.POS_DOWN);

        temperatureUnit = getString(R.string.celsius);
        // Same unit choice as the preference listener; the two must change together.
        temperatureFormat = Integer.parseInt(preferences.getString("temperature_format", "0"));
        if (temperatureFormat == 1)
        {
            temperatureUnit = getString(R.string.fahrenheit);
            temperatureUnitShort = getString(R.string.f);
        }
        else
        {
            temperatureUnit = getString(R.string.celsius);
            temperatureUnitShort = getString(R.string.c);
        }

        bookTypeface = Typeface.createFromAsset(App.this.getAssets(), "GothamRounded-Book.otf");
        mediumTypeface = Typeface.createFromAsset(App.this.getAssets(), "GothamRounded-Medium.otf");
        iconTypeface = Typeface.createFromAsset(App.this.getAssets(), "iconfont.ttf");
        lcdTypeface = Typeface.createFromAsset(App.this.getAssets(), "lcd.ttf");
        positionTypeface = Typeface.createFromAsset(App.this.getAssets(), "positon.ttf");

        // These formats and their patterns are taken before applyLocale runs further down, so they
        // follow the locale in effect before the language preference is applied.
        shortDateFormat = new SimpleDateFormat(getString(R.string.short_date_format),
                Locale.getDefault());
        longDateFormat = new SimpleDateFormat(getString(R.string.long_date_format),
                Locale.getDefault());
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());

        // Uses app-specific external storage when it is mounted, otherwise internal storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            avatarDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    + "/avatar/");
        else
            avatarDir = new File(getFilesDir() + "/avatar/");

        if (!avatarDir.exists())
            avatarDir.mkdirs();

        String language;
        preferences.edit().putBoolean("high_temperature_warning", true);
        language = preferences.getString("language", "");

        // An empty value (none stored yet) is replaced by the "-r" marker, meaning follow the
        // system. In both cases the system locale is recorded as defaultLanguage now, while
        // Locale.getDefault still reports it, before applyLocale overrides the default.
        if (TextUtils.isEmpty(language) || "-r".equals(language))
        {
            if (TextUtils.isEmpty(language))
                preferences.edit().putString("language", "-r").commit();

            // Example: a system locale of zh_CN gives "zh-rCN".
            String defaultLanguage =
                    Locale.getDefault().getLanguage() + "-r" + Locale.getDefault().getCountry();
            L.e("onCreate defaultLanguage: " + defaultLanguage);

            preferences.edit().putString("defaultLanguage", defaultLanguage).commit();

            language = defaultLanguage;
        }

        L.e("set language: " + language);
        applyLocale(language.split("-r"));

        // Binding is asynchronous, so bluetoothService stays null until onServiceConnected runs.
        bindBluetoothService();

        ringtonePlayer = new MediaPlayer();
        // Falls back to the system notification sound URI when no ringtone has been chosen.
        String path = preferences.getString("high_temperature_warning_ringtone", "content://settings/system/notification_sound");
        Uri ringtoneUri = Uri.parse(path);

        try
        {
            ringtonePlayer.setDataSource(App.this, ringtoneUri);

            // 静音模式则不播放
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // The volume is checked only here, so raising the alarm volume later does not prepare
            // the player before the next process start.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
            {
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                ringtonePlayer.setLooping(true);
                // prepare blocks until the source is ready. Looping keeps the ringtone playing
                // until stopWarning pauses it.
                ringtonePlayer.prepare();
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // One lock for the whole process; stopWarning relocks through it.
        keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("unLock");
    }

    /**
     * Empty: a database version change runs no migration here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Undoes what onCreate set up (the binding, the receiver and the listener), then stops any
     * running warning, which needs the player, vibrator and lock created there.
     */
    @Override
    public void onTerminate()
    {
        super.onTerminate();

        L.e("onTerminate()");

        unbindBluetoothService();
        unregisterReceiver(gattReceiver);
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        stopWarning();
    }
}
