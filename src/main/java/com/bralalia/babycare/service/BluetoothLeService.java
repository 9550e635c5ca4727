/*
 * Keeps up to three BLE GATT connections to thermometers and runs as a foreground service. It
 * turns their temperature packets into broadcasts, stored monitoring records and high-temperature
 * alerts. Callers bind through LocalBinder, call initialize() once to create the slot array and
 * adapter, then call connect(address). The GATT callback then starts service discovery, and each
 * characteristic read or notification flows through broadcastCharacteristic and
 * processTemperature. Every connection lives in a slot of contexts, found by address through
 * indexOfAddress, and onUnbind closes and clears all slots.
 */
package com.bralalia.babycare.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bralalia.babycare.App;
import com.bralalia.babycare.PopActivity;
import com.bralalia.babycare.R;
import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.BluetoothContext;
import com.bralalia.babycare.model.Device;
import com.bralalia.babycare.model.Monitor;
import com.bralalia.babycare.model.MonitorData;
import com.bralalia.babycare.utils.L;
import com.bralalia.babycare.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
	final static String TAG = BluetoothLeService.class.getSimpleName();

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Fixed table of three connection slots, created by initialize(); a null entry is a free slot,
	 * so at most three devices are tracked at once, and every method that walks it needs
	 * initialize() to have run first.
	 */
	BluetoothContext[] contexts;
	
	private static NotificationManager notificationManager;
	/**
	 * Id passed to startForeground, so the running notice stays posted while the service is in the
	 * foreground.
	 */
	private static int notificationId = 9878;
    private Notification notification;
    
    public final static UUID measurementUuid = UUID.fromString(GattAttributes.TEMPERATURE_MEASUREMENT);
    //用于判断应用是否在前台
    private ActivityManager activityManager;
    private String packageName;

    /**
     * Returns the first null slot, or -1 when all three are taken, which connect() reports as an
     * exhausted quota.
     */
    private int findFreeSlot () {
    	int freeIndex = 0;
    	for (BluetoothContext connection : contexts) {
    		if (null == connection) {
    			return freeIndex;
    		}
    		++freeIndex;
    	}
    	return -1;
    }

    /**
     * Linear search by exact address match; slots with no address or no GATT handle are skipped,
     * so a slot only counts once its handle is set. address must be non-null since equals is
     * called on it, and -1 means no slot matched.
     */
    final int indexOfAddress (final String address) {
		int index = 0;
		for (BluetoothContext connection : this.contexts) {
			if (null != connection && null != connection.getAddress() && null != connection.getBluetoothGatt() && address.equals(connection.getAddress())) {
				return index;
			}
			++index;
		}
		return -1;
    }

	//处理温度数据与蓝牙状态的变化
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback () {
		@Override
		public void onConnectionStateChange (BluetoothGatt gatt, int status, final int newState) {
			final String address = gatt.getDevice().getAddress();
            final int index = indexOfAddress(address);
			if (index < 0) {
				return;
			}
			final BluetoothContext connection = contexts[index];
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connection.setConnectionState(BluetoothProfile.STATE_CONNECTED);
				broadcastAddress(address, "com.vo.bct.ACTION_GATT_CONNECTED");
				((App) getApplication()).addMeasuringDevice(address);
				Log.i(TAG, "Connected to GATT server.");
				// The discoverServices() call sits inside the log argument, so deleting this log
				// line would also stop discovery; its result arrives in onServicesDiscovered.
				Log.i(TAG, address + " Attempting to start service discovery:" +
						connection.getBluetoothGatt().discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The slot is kept on disconnect, so a later connect(address) reuses the same GATT
				// handle instead of taking a new slot.
				connection.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
				Log.i(TAG, address + " Disconnected from GATT server.");
				broadcastAddress(address, "com.vo.bct.ACTION_GATT_DISCONNECTED");
				((App) getApplication()).removeMeasuringDevice(address);
			}
		}

		@Override
		public void onServicesDiscovered (BluetoothGatt gatt, int status) {
			final String address = gatt.getDevice().getAddress();
			Log.i(TAG, address + " onServicesDiscovered received: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastAddress(address, "com.vo.bct.ACTION_GATT_SERVICES_DISCOVERED");
				((App) getApplication()).addMeasuringDevice(address);
			} else {
				broadcastAddress(address, "com.vo.bct.ACTION_GATT_SERVICES_DISCOVER_FAILURE");
				Log.w(TAG, "onServicesDiscovered received: " + status);
				((App) getApplication()).removeMeasuringDevice(address);
			}
		}

		@Override
		public void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			final String address = gatt.getDevice().getAddress();
			Log.i(TAG, address + " onServicesDiscovered received: " + status);
            final int index = indexOfAddress(address);
			if (index < 0) {
				return;
			}
            final BluetoothContext connection = contexts[index];
			// A successful read triggers an RSSI read, whose value arrives later through
			// onReadRemoteRssi as a separate broadcast; then the raw bytes are broadcast and
			// parsed.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				connection.getBluetoothGatt().readRemoteRssi();
				broadcastCharacteristic(address, "com.vo.bct.ACTION_DATA_AVAILABLE", characteristic);
				byte[] data = characteristic.getValue();
				processTemperature(data, address);
			}
		}

		@Override
		public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final String address = gatt.getDevice().getAddress();
            final int index = indexOfAddress(address);
			if (index < 0) {
				return;
			}
            final BluetoothContext connection = contexts[index];
			connection.getBluetoothGatt().readRemoteRssi();
			broadcastCharacteristic(address, "com.vo.bct.ACTION_DATA_AVAILABLE", characteristic);
			byte[] data = characteristic.getValue();
			processTemperature(data, address);
		}

		@Override
		public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status) {
			final String address = gatt.getDevice().getAddress();
			broadcastRssi(address, "com.vo.bct.ACTION_REMOTE_RSSI_READ", rssi);
		}
	};

	private void broadcastAddress (final String address,final String action) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.vo.bct.EXTRA_DATA_ADDRESS", address);
		sendBroadcast(intent);
	}

	private void broadcastRssi (final String address, final String action, int rssi) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.vo.bct.EXTRA_DATA_RSSI", rssi);
		intent.putExtra("com.vo.bct.EXTRA_DATA_ADDRESS", address);
		sendBroadcast(intent);
	}

	/**
	 * Raw measurement bytes are attached only for the temperature characteristic and only when
	 * non-empty, under the same extra key that broadcastRssi uses for an int, so receivers must
	 * tell the two apart by action; other characteristics broadcast just the address.
	 */
	private void broadcastCharacteristic(final String address, final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.vo.bct.EXTRA_DATA_ADDRESS", address);

		if (measurementUuid.equals(characteristic.getUuid())) {
			byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				intent.putExtra("com.vo.bct.EXTRA_DATA_RSSI", data);
			}
		}
		sendBroadcast(intent);
	}


	/**
	 * Packets shorter than four bytes, or from a device that is unknown or has no account id, are
	 * dropped; the account found for that id is then used without a null check.
	 */
	private void processTemperature(byte[] data, String address){
		if (data == null || data.length < 4) return;
		Device device = App.findDeviceByAddress(address);
        if(device == null || TextUtils.isEmpty(device.getAccountId())) return;
        String accountId = device.getAccountId();
        Account account = App.findAccountById(accountId);
		final boolean isMonitoring = device.isMonitoring();
		// The first packet while the device is not monitoring opens a new Monitor session for the
		// account and saves it, so later packets attach MonitorData to that session.
		if (!isMonitoring) { // from not begin => begin
			Monitor monitor = new Monitor(App.dateTimeFormat.format(new Date()), false, account);
            account.setCurMonitor(monitor);
            account.setState(2);
			device.setMonitoring(true);
            App.database.save(monitor);
            L.d("new Monitor = " + monitor);
        }
		//保存原始温度值
		float old_temperature = Float.valueOf(data[2] + "." + (data[3] >> 4 & 0xf));
        ((App) getApplication()).putTemperature(address, old_temperature);

		L.i("old_temperature = " + old_temperature);
		// Converted to Fahrenheit only for the alarm and the alert extras when temperatureFormat
		// is 1; the stored reading stays in Celsius.
		float temperature = (App.temperatureFormat == 1) ? Utils.celsiusToFahrenheit(old_temperature) : old_temperature;
		//用户手持仪器位置
		int position = App.detectPosition(data, account.isWearRightHand());
        if(account.getCurMonitor()!=null){
            L.d("add position = " + position);
            // A failed save is printed and swallowed, so the alarm check below still runs for this
            // packet.
            try {
                MonitorData monitorData = new MonitorData(App.dateTimeFormat.format(new Date()), old_temperature, position, account.getCurMonitor());
                App.database.save(monitorData);
                L.d("new MonitorData = " + monitorData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		// The threshold array is indexed by the same temperatureFormat, so the reading and the
		// limit are compared in one unit; a muted account or the preference turned off (it
		// defaults to on) skips all alerting.
		if (temperature >= account.getAlarmTemperature()[App.temperatureFormat] && !account.isMuted() && App.preferences.getBoolean("high_temperature_warning", true)) {
			//查看当前页面是否是之前选择的账户
			if(!((App) getApplication()).getSelectedAddress().equals(accountId)){
				//不是就发一条广播
                Intent popIntent = new Intent("com.vo.bct.ACTION_SHOW_WARNING");
                popIntent.putExtra("warning_temperature", temperature);
                popIntent.putExtra("account_id", accountId);
                sendBroadcast(popIntent);
            }
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			// PopActivity is started only when the app is in the background or the screen is off;
			// with the app visible and the screen on, only the broadcast above, if it was sent,
			// reaches the user.
			if (!isAppOnForeground() || !powerManager.isScreenOn()) {
				L.d("mytest isAppOnForeground : " + isAppOnForeground());
				L.d("mytest isScreenOn : " + powerManager.isScreenOn());
				if (!powerManager.isScreenOn()) {
					L.d("mytest 点亮屏幕");
					// ACQUIRE_CAUSES_WAKEUP makes the acquire itself turn the screen on, which is
					// why the lock can be released straight after.
					PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
					wakeLock.acquire();
					//释放资源
					wakeLock.release();
					//解锁屏幕 (App.stopWarning locks it again)
					((App) getApplication()).keyguardLock.disableKeyguard();
				}
				Intent intent = new Intent(this,PopActivity.class);
				intent.putExtra("warning_temperature", temperature);
				intent.putExtra("account_id", accountId);
				//The startActivity call originated from a Service,You should FLAG_ACTIVITY_NEW_TASK it:
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
        }
	}
	
	/**
	 * Can be called repeatedly: the slot array and manager are created only once, while the
	 * adapter is fetched on every call. Returns false when either system object is unavailable;
	 * the adapter field stays null in that case, so connect() refuses every address.
	 */
	public boolean initialize () {
		L.e("initialize()");
		if (null == contexts) {
			contexts = new BluetoothContext[3];
		}
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		L.e("onCreate()");
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		packageName = this.getPackageName();
		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_status_bar_monitor)
				.setColor(getResources().getColor(R.color.primary)).setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.is_running, getString(R.string.app_name)));
		Intent notificationIntent = new Intent(this, PopActivity.class);
		PendingIntent contentItent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		builder.setContentIntent(contentItent);
		notification = builder.build();
		startForeground(notificationId, notification);
		Log.d(TAG, "onCreate() executed");
	}

	/**
	 * Closes every GATT handle and clears all slots; this is called on unbind, so afterwards
	 * connect() must build new connections.
	 */
	public void closeAll () {
		for (int i = 0; i < contexts.length; i++) {
			BluetoothContext connection = contexts[i];
			if (null != connection && null != connection.getBluetoothGatt()) {
				connection.getBluetoothGatt().close();
			}
			// A closed handle cannot connect again, so its slot is freed for a new one.
			contexts[i] = null;
		}
	}

	@Override
	public void onDestroy () {
		L.e("onDestroy()");
		// Only leaves the foreground; GATT handles are closed in onUnbind, not here.
		stopForeground(true);
	}
	
	@Override
	public boolean onUnbind (Intent intent) {
		closeAll();
		return super.onUnbind(intent);
	}

	/**
	 * Returns false when there is no adapter or no address, when a reconnect fails, or when no
	 * slot is free. A known address reuses its handle via connect(); an unknown one gets a new
	 * slot marked as connecting.
	 */
	public boolean connect (final String address) {
		if (null == bluetoothAdapter || null == address) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		final int index = indexOfAddress(address);
		if (index >= 0) {
            final BluetoothContext connection = contexts[index];
			if (null == connection || !connection.getBluetoothGatt().connect()) {
				return false;
			}
			connection.setConnectionState(BluetoothProfile.STATE_CONNECTING);
			return true;
		} else {
			final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
			if (bluetoothDevice == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}
			// We want to directly connect to the device, so we are setting the autoConnect parameter to false
			Log.d(TAG, "Trying to create a new connection.");
			final int free = findFreeSlot();
			if (free >= 0) {
				BluetoothContext connection = new BluetoothContext();
				connection.setAddress(address);
				connection.setConnectionState(BluetoothProfile.STATE_CONNECTING);
				// The slot is stored only after connectGatt returns, so a callback arriving before
				// this assignment finds no slot and is dropped by indexOfAddress.
				connection.setBluetoothGatt(bluetoothDevice.connectGatt(this, false, gattCallback));
				contexts[free] = connection;
			} else {
				Log.w(TAG, "Quota has been exhausted.  Unable to connect.");
				return false;
			}
		}
		return true;
	}
	
    /**
     * Only asks the link to drop; the slot and handle stay, and the state change is recorded later
     * in onConnectionStateChange. Unknown addresses are ignored.
     */
    public void disconnect (final String address) {
		final int index = indexOfAddress(address);
		if (index >= 0) {
            final BluetoothContext connection = contexts[index];
			if (null != bluetoothAdapter && null != connection.getBluetoothGatt()) {
				connection.getBluetoothGatt().disconnect();
			} else {
				Log.w(TAG, "BluetoothAdapter not initialized");
			}
		}
    }

	/**
	 * Returns null for an unknown address or a slot without a handle; the list holds services only
	 * after discovery has completed.
	 */
	public List<BluetoothGattService> getSupportedServices (final String address) {
		final int index = indexOfAddress(address);
		if (index >= 0) {
            final BluetoothContext connection = contexts[index];
			if (null == connection.getBluetoothGatt()) {
				Log.w(TAG, "BluetoothAdapter not initialized");
			} else {
				return connection.getBluetoothGatt().getServices();
			}
		} else {
			Log.w(TAG, "BluetoothAdapter not initialized");
		}
		return null;
	}
	
	/**
	 * Turns local notification delivery for the characteristic on or off; the result is only
	 * logged, and unknown addresses are ignored.
	 */
	public void setNotification(final String address, final BluetoothGattCharacteristic characteristic, boolean enabled) {
		final int index = indexOfAddress(address);
		if (index >= 0) {
            final BluetoothContext connection = contexts[index];
			if (null == this.bluetoothAdapter || null == connection.getBluetoothGatt()) {
				Log.w(TAG, "BluetoothAdapter not initialized");
				return;
			}
			final boolean success = connection.getBluetoothGatt().setCharacteristicNotification(characteristic, enabled);
			L.e("setCharacteristicNotification: " + success);
		}
	}
	
	/**
	 * Needs a successful initialize() first, since the adapter is read without a null check.
	 */
	public boolean isBluetoothEnabled () {
		return this.bluetoothAdapter.isEnabled();
	}

	/**
	 * Lets components in the same process get the service object directly after binding.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService () {
			return BluetoothLeService.this;
		}
	}
	
	private final IBinder binder = new LocalBinder();
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	/**
	 * True only when a process named exactly as the package is at foreground importance; a null
	 * process list counts as background.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			//The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
