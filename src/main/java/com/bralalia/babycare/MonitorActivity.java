/*
 * Shows one account's monitor: a live temperature readout, battery, signal and hand icons, and a
 * chart of temperature and optional position. It talks to the device through the GATT broadcasts
 * of the App's Bluetooth service. onCreate looks up the account and builds the readouts and an
 * empty chart. If the account already counts as connected, it replays the stored session from the
 * database through loadMonitorData. After that, broadcast receivers drive the screen: link events
 * flip the connected and connecting flags and the toolbar state, and each data packet runs
 * onTemperatureData, then updateBatteryAndTemp, then addTemperatureEntry. Connect and disconnect
 * requests start 20-second timers whose finish handlers settle the UI. Chart x labels are rebuilt
 * from a stored start time in 5-second steps, so a start time must be set before resetChartData
 * runs.
 */
package com.bralalia.babycare;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Highlight;
import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.Device;
import com.bralalia.babycare.model.Monitor;
import com.bralalia.babycare.model.MonitorData;
import com.bralalia.babycare.utils.Constant;
import com.bralalia.babycare.utils.L;
import com.bralalia.babycare.utils.PositionIconFormatter;
import com.bralalia.babycare.utils.TemperatureFormatter;
import com.bralalia.babycare.utils.Utils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.tsz.afinal.db.sqlite.OneToManyLazyLoader;

/**
 * Implements View.OnClickListener only so that a tap on the chart can open the history screen. The
 * connected and connecting flags below are shared by the timers, receivers, dialogs and menu, and
 * they decide which action is allowed at any moment.
 */
public class MonitorActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Number of x slots the chart currently has. It starts at 10 to match the 10 labels from
   * addEmptyData. resetChartData replaces it and loadMonitorData only raises it, so a loaded
   * session never gets fewer slots than it has stored rows.
   */
  private int maxEntryCount = 10;

  /**
   * String resource shown as the title while a request is pending; refreshTitle uses it, and the
   * menu shows it as a toast when the user taps connect or disconnect during a pending request.
   */
  int statusMessageId;
  /**
   * The account name, shown as the title whenever no request is pending; it is refreshed after the
   * personalisation screen returns.
   */
  CharSequence title;

  @InjectView(R.id.toolbar) Toolbar toolbar;

  @InjectView(R.id.temperature) protected TextView temperatureText;
  @InjectView(R.id.alarm_temperature) protected TextView alarmTemperatureText;
  @InjectView(R.id.battery) protected TextView batteryText;
  @InjectView(R.id.signal) protected TextView signalText;
  @InjectView(R.id.wear_hand) protected TextView wearHandText;
  @InjectView(R.id.muted) protected TextView mutedIcon;
  @InjectView(R.id.chart) protected LineChart chart;
  @InjectView(R.id.main_view) protected View backgroundView;
  @InjectView(R.id.status) protected ProgressBar progressBar;

  @InjectView(R.id.connect_toggle) TextView connectLabel;
  @InjectView(R.id.show_position_toggle) Switch showPositionSwitch;

  /**
   * Last live reading already converted to the display unit; refreshDisplay shows it again after a
   * format change, but only once hasLoadedData is true.
   */
  private float lastTemperature;
  /**
   * These six fields hold the time of the first chart point. resetChartData builds a new
   * GregorianCalendar from them and steps it forward in 5-second increments to make every label,
   * so they must be set before the first rebuild.
   */
  private int startYear;
  private int startMonth;
  private int startDay;
  private int startHour;
  private int startMinute;
  private int startSecond;

  String accountId;
  String deviceAddress;
  Account account;
  Device device;
  Monitor monitor;

  /**
   * connected follows the GATT broadcasts, or starts true in onCreate. connecting is true from a
   * connect or disconnect request until service discovery, a discovery failure or a timer finish
   * clears it.
   */
  boolean connected = false;
  boolean connecting = false;
  /**
   * Once true, live readings are added to the existing chart. While false, every data packet first
   * resets the chart to empty, and refreshDisplay rebuilds the chart from scratch.
   */
  protected boolean hasLoadedData;

  /**
   * Read back inside the Runnable that setWarning posts, so when two calls come quickly the value
   * set last decides what both runnables draw.
   */
  private boolean warning = false;

  /**
   * Timeout for a connect request: 20000 ms with a tick every 500 ms gives about 40 ticks. Each
   * tick moves the progress bar one step while connecting is still true. When it finishes, the UI
   * shows whatever connected says by then, and the failure dialog opens only if no connection
   * arrived.
   */
  final CountDownTimer connectTimer = new CountDownTimer(20000, 500) {
    public void onTick(long millisUntilFinished) {
      // Service discovery clears connecting and zeroes the bar, so once the link is up the
      // remaining ticks leave the bar alone.
      if (connecting) {
        progressBar.setProgress(progressBar.getProgress() + 1);
      }
    }

    @Override public void onFinish() {
      // Puts the primary progress back to the secondary value; both were set to 0 by the discovery
      // broadcasts, and nothing else in this screen changes the secondary value.
      progressBar.setProgress(progressBar.getSecondaryProgress());
      connecting = false;
      setConnectedUi(connected);
      refreshTitle();
      // The timer runs its full 20 seconds even after a successful connect, so this check is what
      // keeps the dialog away when the link did come up.
      if (!connected) {
        showConnectFailedDialog();
      }
    }
  };

  /**
   * Mirror of connectTimer for disconnect requests. When it finishes and the link still counts as
   * connected, it offers to disconnect again through showDisconnectDialog.
   */
  private final CountDownTimer disconnectTimer = new CountDownTimer(20000, 500) {
    public void onTick(long millisUntilFinished) {
      if (connecting) {
        progressBar.setProgress(progressBar.getProgress() + 1);
      }
    }

    @Override public void onFinish() {
      progressBar.setProgress(progressBar.getSecondaryProgress());
      connecting = false;
      setConnectedUi(connected);
      refreshTitle();
      if (connected) {
        showDisconnectDialog();
      }
    }
  };

  /**
   * Builds the readout text by appending App.temperatureUnitShort to Float.toString of the value,
   * so 36.0 shows as "36.0". Both spans cover only the unit suffix. For 36.5 with a two-character
   * unit the string has length 6, so the spans run from index 4 to 6: a small text appearance,
   * then scaled by 2.5.
   */
  private SpannableString formatTemperature(float temperature) {
    String formattedTemperature = temperature + App.temperatureUnitShort;
    SpannableString s = new SpannableString(formattedTemperature);
    s.setSpan(new TextAppearanceSpan(MonitorActivity.this, android.R.style.TextAppearance_Small),
        formattedTemperature.length() - App.temperatureUnitShort.length(),
        formattedTemperature.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    s.setSpan(new RelativeSizeSpan(2.50f),
        formattedTemperature.length() - App.temperatureUnitShort.length(),
        formattedTemperature.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  /**
   * Adds one live reading. If the chart has no temperature set yet, it fixes the start time to now
   * and rebuilds with 10 slots. A reading below the alarm with free room is appended at x =
   * current count. Otherwise the chart is rebuilt with more slots. Either way the average over the
   * temperature set is recomputed into the description. The caller passes values already in the
   * display unit.
   */
  private void addTemperatureEntry(float temperature, int position) {
    L.d("addEntry temp: " + temperature + ", position: " + position);
    LineData data = chart.getLineData();
    if (data != null) {
      LineDataSet temSet = data.getDataSetByIndex(0);
      LineDataSet positionSet = data.getDataSetByIndex(1);
      // This is the first reading after addEmptyData, which installs labels but no data sets.
      // Setting the start time here makes the labels begin at this reading, and hasLoadedData
      // makes later packets append instead of resetting.
      if (temSet == null) {
        setStartTimeNow();
        hasLoadedData = true;
        resetChartData(10, temperature, position);
      } else {
        int dataCount = temSet.getEntryCount();
        // Appends only while the reading is under the alarm and at least two slots stay free. With
        // 10 slots, counts 0 to 8 append, and count 9 rebuilds with 9 + 9/5 + 6 = 16 slots. A
        // reading at or above the alarm always rebuilds, because only resetChartData recolours the
        // line red; the rebuild carries this reading too.
        if (!(temperature >= account.getAlarmTemperature()[App.temperatureFormat])
            && dataCount < (maxEntryCount - 1)) {
          data.addEntry(new Entry(temperature, dataCount),
              0);
          // The position entry uses the position set's own count as its x, because that set can be
          // shorter than the temperature set when position display was switched on partway through
          // a session.
          if (account.isShowPosition()) {
            int x = positionSet.getEntryCount();
            data.addEntry(new Entry(position, x), 1);
          }
        } else {
          resetChartData(dataCount + dataCount / 5 + 6, temperature, position);
        }
      }

      // Read again because resetChartData may have replaced the chart's LineData with a new
      // object.
      data = chart.getLineData();
      LineDataSet temSet2 = data.getDataSetByIndex(0);
      LineDataSet positionSet2 = data.getDataSetByIndex(1);
      int dataCount = temSet2.getEntryCount();
      L.i("add Entry: (" + dataCount + "/" + maxEntryCount + ", " + temperature + ", "
          + position + ")");

      //calculate the mean temperature
      float sum = 0;
      // Entries sit at x = 0, 1, 2 and so on because each is added at the current count, so
      // reading them by x index visits every point. With 36.5, 37.0 and 37.5 the sum is 111.0, the
      // mean is 37.0, and the pattern prints it as "37".
      for (int i = 0; i < dataCount; i++) {
        sum = sum + temSet2.getEntryForXIndex(i).getVal();
      }
      String message = getString(R.string.average_temperature)
          + new DecimalFormat("###,###,###.##").format(sum / dataCount)
          + App.temperatureUnit;
      chart.setDescription(message);
      chart.notifyDataSetChanged();
      chart.invalidate();
    }
  }

  /**
   * Maps RSSI in dBm to five text levels: below -90 is level 1, -90 to -86 level 2, -85 to -76
   * level 3, -75 to -66 level 4, and -65 to -1 level 5. For example, -80 gives level 3. A value of
   * 0 or above leaves the previous text unchanged.
   */
  private void showRssi(int rssi) {
    if (rssi < -90) {
      signalText.setText(R.string.signal_level_1);
    } else if (rssi < -85) {
      signalText.setText(R.string.signal_level_2);
    } else if (rssi < -75) {
      signalText.setText(R.string.signal_level_3);
    } else if (rssi < -65) {
      signalText.setText(R.string.signal_level_4);
    } else if (rssi < 0) {
      signalText.setText(R.string.signal_level_5);
    }
  }

  /**
   * Rebuilds the whole chart with maxCount x labels and copies in the existing points. A positive
   * reading (and a positive position) is appended as the next x. The line is red or blue depending
   * on whether this reading reaches the alarm, and the limit lines are reapplied before setData.
   */
  private void resetChartData(int maxCount, float temperature, int position) {
    maxEntryCount = maxCount;

    ArrayList<String> xVals = new ArrayList<>();
    ArrayList<Entry> yVals = new ArrayList<>();
    ArrayList<Entry> yVals2 = new ArrayList<>();

    // Calendar months are zero-based, and startMonth comes straight from Calendar.MONTH, so this
    // round-trips exactly to the stored start time.
    Calendar calendar = new GregorianCalendar(startYear, startMonth, startDay, startHour, startMinute, startSecond);

    String xVal = null;
    // Label 0 is the start time in the short format; each later label adds 5 seconds and uses the
    // long format. With maxCount 16 the labels run from the start to 75 seconds after it.
    for (int i = 0; i < maxEntryCount; i++) {
      Date time =  calendar.getTime();
      if(i == 0){
        xVal = App.shortDateFormat.format(time);
      }else{
        calendar.add(Calendar.SECOND, 5);
        xVal = App.longDateFormat.format(calendar.getTime());
      }

      L.i("xVal:" + xVal);
      xVals.add(xVal);
    }

    LineData data = chart.getLineData();
    if (data != null) {
      LineDataSet temSet = data.getDataSetByIndex(0);
      if (temSet != null) {
        int dataCount = temSet.getEntryCount();
        // A reading of 0 or below rebuilds the chart without appending any point. In that case,
        // when format 1 is active, every copied value is passed through celsiusToFahrenheit;
        // otherwise the entries are reused as they are.
        if (temperature > 0) {
          for (int i = 0; i < dataCount; i++) {
            yVals.add(temSet.getEntryForXIndex(i));
          }
          yVals.add(new Entry(temperature, dataCount));
        } else {
          // temperature format 1 is Fahrenheit
          if (App.temperatureFormat == 1) {
            for (int i = 0; i < dataCount; i++) {
              Entry entry = temSet.getEntryForXIndex(i);
              float temp = entry.getVal();
              Entry newEntry = new Entry(Utils.celsiusToFahrenheit(temp), i);
              yVals.add(newEntry);
            }
          } else {
            for (int i = 0; i < dataCount; i++) {
              Entry entry = temSet.getEntryForXIndex(i);
              yVals.add(entry);
            }
          }
        }
      } else {
        // The chart has labels but no temperature set, so the new reading becomes the first point
        // at x = 0.
        if (temperature > 0) {
          yVals.add(new Entry(temperature, 0));
        }
      }

      // The position set is carried over only while position display is enabled, so switching it
      // off drops that set at the next rebuild.
      if (account.isShowPosition()) {
        LineDataSet positionSet = data.getDataSetByIndex(1);
        if (positionSet != null) {
          int dataCount = positionSet.getEntryCount();
          if (position > 0) {
            for (int i = 0; i < dataCount; i++) {
              yVals2.add(positionSet.getEntryForXIndex(i));
            }

            yVals2.add(new Entry(position, dataCount));
          } else {
            for (int i = 0; i < dataCount; i++) {
              yVals2.add(positionSet.getEntryForXIndex(i));
            }
          }
        } else {
          if (position > 0) {
            yVals2.add(new Entry(position, 0));
          }
        }
      }
    }

    ArrayList<LineDataSet> dataSets = new ArrayList<>();

    LineDataSet temSet = new LineDataSet(yVals, getString(R.string.temperature));
    temSet = App.styleBlueDataSet(temSet, MonitorActivity.this);
    int lineColor;
    int pointColor;
    // Only the newest reading picks the colour. With an alarm of 38.0, a reading of exactly 38.0
    // makes the whole line red, and a later 37.9 turns it back to blue at its rebuild.
    if (temperature >= account.getAlarmTemperature()[App.temperatureFormat]) {
      lineColor = getResources().getColor(android.R.color.holo_red_light);
      pointColor = getResources().getColor(android.R.color.holo_red_light);
    } else {
      lineColor = getResources().getColor(android.R.color.holo_blue_dark);
      pointColor = getResources().getColor(android.R.color.holo_blue_light);
    }
    temSet.setColor(lineColor);
    temSet.g(lineColor);
    temSet.h(pointColor);

    dataSets.add(temSet);

    if (account.isShowPosition()) {
      LineDataSet positionSet = new LineDataSet(yVals2, getString(R.string.position_no_to_up));
      positionSet = App.stylePurpleDataSet(positionSet, MonitorActivity.this);

      dataSets.add(positionSet);
    }

    data = new LineData(xVals, dataSets);
    L.d("resetData DataSetCount：" + data.getDataSetCount());
    setLimitLines(data);
    chart.setData(data);
  }

  /**
   * Takes colour resource ids. The status bar is coloured only on API 21 and later. There the
   * window must draw the system bar background and must not be translucent, or setStatusBarColor
   * has no visible effect.
   */
  private void applyStatusColors(int toolbarColorId, int statusBarColorId) {
    if (toolbar != null) {
      toolbar.setBackgroundColor(getResources().getColor(toolbarColorId));
    }
    if (Build.VERSION.SDK_INT >= 21) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(getResources().getColor(statusBarColorId));
    }
  }

  /**
   * Draws two dashed lines on the left axis: the alarm threshold of the current format in red,
   * labelled on the right, and Constant.TEMP_NOR in green, labelled on the left. Existing limit
   * lines are removed first, so repeated calls from the rebuild paths never stack duplicates.
   */
  private void setLimitLines(LineData data) {
    LimitLine alarmLine =
        new LimitLine(account.getAlarmTemperature()[App.temperatureFormat], getString(R.string.
            alarm_sample, account.getAlarmTemperature()[App.temperatureFormat],
            App.temperatureUnit));
    alarmLine.setLineWidth(1.6f);
    alarmLine.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
    alarmLine.setTextSize(10f);
    alarmLine.enableDashedLine(10f, 10f, 0.0f);
    alarmLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);

    LimitLine normalLine = new LimitLine(Constant.TEMP_NOR[App.temperatureFormat],
        getString(R.string.norm_sample, Constant.TEMP_NOR[App.temperatureFormat],
            App.temperatureUnit
        ));
    normalLine.setLineWidth(1.6f);
    normalLine.enableDashedLine(10f, 10f, 0.0f);
    normalLine.setLineColor(getResources().getColor(android.R.color.holo_green_dark));
    normalLine.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
    normalLine.setTextSize(10f);
    normalLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);
    YAxis leftAxis = chart.getAxisLeft();

    leftAxis.removeAllLimitLines();
    leftAxis.addLimitLine(alarmLine);
    leftAxis.addLimitLine(normalLine);
    leftAxis.b(true);
  }

  /**
   * Brings the screen up to date after the account's settings change: alarm text, wearing hand and
   * limit lines. The connect label and position switch are enabled only when a known device
   * reports a connection; with no device they keep their previous state.
   */
  private void updateDisplay(Account account) {
    L.d("DeviceDetailFragment updateLcdAndChart");
    alarmTemperatureText.setText(getString(R.string.temperature_formatted,
        account.getAlarmTemperature()[App.temperatureFormat], App.temperatureUnitShort));

    if (account.isWearRightHand()) {
      wearHandText.setText(R.string.wear_hand_right);
    } else {
      wearHandText.setText(R.string.wear_hand_left);
    }

    setLimitLines(chart.getLineData());
    chart.invalidate();

    if (device != null) {
      connectLabel.setEnabled(device.isConnect());
      showPositionSwitch.setEnabled(device.isConnect());
      showPositionSwitch.setChecked(this.account.isShowPosition());
    }
  }

  private void updateActionBarTitle(CharSequence title) {
    getSupportActionBar().setTitle(title);
  }

  /**
   * The App-wide warningActive flag keeps more than one warning screen from opening at a time.
   * Request code 1007 makes onActivityResult mute the account when the warning screen returns.
   */
  private void startWarning(String accountId, float temperature) {
    if (!((App) getApplication()).warningActive) {
      Intent intent = new Intent(MonitorActivity.this, WarningActivity.class);
      intent.putExtra("account_id", accountId);
      intent.putExtra("temperature", temperature);
      startActivityForResult(intent, 1007);
      overridePendingTransition(R.anim.alarm_flash, android.R.anim.fade_out);
    }
  }

  /**
   * Copies the calendar's fields into the start fields so that resetChartData can rebuild the same
   * origin later. loadMonitorData calls it with the first stored row's time.
   */
  private void setStartTime(Calendar calendar) {
    startYear = calendar.get(Calendar.YEAR);
    startMonth = calendar.get(Calendar.MONTH);
    startDay = calendar.get(Calendar.DAY_OF_MONTH);
    startHour = calendar.get(Calendar.HOUR_OF_DAY);
    startMinute = calendar.get(Calendar.MINUTE);
    startSecond = calendar.get(Calendar.SECOND);
    Date date = calendar.getTime();
    L.i("setStartTime: " + App.shortDateFormat.format(date));
  }

  /**
   * Decodes one data packet. data[2] is taken as the whole part and the high nibble of data[3] as
   * the decimal digit, joined as text and parsed. For example, data[2] = 36 and data[3] = 0x53
   * give "36.5". It then checks the alarm, recolours the screen, and hands the packet to
   * updateBatteryAndTemp.
   */
  private void onTemperatureData(byte[] data) {
    monitor = account.getCurMonitor();

    String temperatureStr = (int) data[2] + "." + (int) ((data[3] >> 4) & 0x0F);
    float temperatureFloat = Float.valueOf(temperatureStr);

    // Alarm thresholds are stored per format and indexed by App.temperatureFormat, so the reading
    // has to be converted before any comparison below.
    if (App.temperatureFormat == 1) {
      temperatureFloat = Utils.celsiusToFahrenheit(temperatureFloat);
    }

    L.i("temperature = " + temperatureFloat);

    // The warning screen opens only when all of these hold: the alarm is reached, the
    // high-temperature preference is on (it counts as on when unset), the account is not muted,
    // and no warning is showing already.
    if (temperatureFloat >= account.getAlarmTemperature()[App.temperatureFormat]
        && App.preferences.getBoolean("high_temperature_warning", true)
        && !account.isMuted()
        && !((App) getApplication()).warningActive) {
      startWarning(account.getId(), temperatureFloat);
    }

    // Three cases. At the alarm with alerts active: red bars, gray background, warning state on.
    // At the alarm but muted or with alerts off: the same colours but no warning state. Below the
    // alarm: green bars when connected, primary colours otherwise, and the warning state is
    // cleared.
    if (temperatureFloat >= account.getAlarmTemperature()[App.temperatureFormat]
        && App.preferences.getBoolean("high_temperature_warning", true)
        && !account.isMuted()) {
      applyStatusColors(android.R.color.holo_red_light, android.R.color.holo_red_dark);
      backgroundView.setBackgroundResource(R.drawable.dark_gray_leather_texture);
      setWarning(true);
    } else if (temperatureFloat >= account.getAlarmTemperature()[App.temperatureFormat]) {
      applyStatusColors(android.R.color.holo_red_light, android.R.color.holo_red_dark);
      backgroundView.setBackgroundResource(R.drawable.dark_gray_leather_texture);
    } else {
      if (connected) {
        applyStatusColors(android.R.color.holo_green_light, android.R.color.holo_green_dark);
      } else {
        applyStatusColors(R.color.primary_dark, R.color.primary_dark_dark);
      }
      backgroundView.setBackgroundResource(R.drawable.dark_leather_texture);
      setWarning(false);
    }

    // Works out the position from the packet for the hand the account wears; updateBatteryAndTemp
    // maps it through App.getPosition before it is charted.
    int position = App.detectPosition(data, account.isWearRightHand());

    updateBatteryAndTemp(data, account.isMale(), account.isWearRightHand(), position);
  }

  /**
   * Shows the battery level and the temperature, then adds the chart point. The low nibble of
   * data[3] is the battery level, 0 to 4; any other value leaves the previous battery text. For
   * data[3] = 0x53 this gives level 3. The temperature is decoded the same way as in
   * onTemperatureData and stored in lastTemperature in the display unit.
   */
  private void updateBatteryAndTemp(byte[] data, boolean isMale, boolean isRight, int position) {

    //set temperature
    byte temperatureInt = data[2];
    byte temperatureDecimal = (byte) ((data[3] >> 4) & 0x0F);
    byte battery = (byte) (data[3] & 0x0F);
    L.i("battery = " + battery);

    switch (battery) {
      case 0x00:
        batteryText.setText(R.string.battery_empty);
        break;
      case 0x01:
        batteryText.setText(R.string.battery_low);
        break;
      case 0x02:
        batteryText.setText(R.string.battery_middle);
        break;
      case 0x03:
        batteryText.setText(R.string.battery_high);
        break;
      case 0x04:
        batteryText.setText(R.string.battery_full);
        break;
    }

    lastTemperature = Float.valueOf(temperatureInt + "." + temperatureDecimal);

    if (App.temperatureFormat == 1) {
      lastTemperature = Utils.celsiusToFahrenheit(lastTemperature);
    }
    temperatureText.setText(formatTemperature(lastTemperature));

    addTemperatureEntry(lastTemperature, App.getPosition(position));
  }

  private void setActionBarTitleRes(int titleId) {
    getSupportActionBar().setTitle(titleId);
  }

  private void setChartDescription(String title) {
    if (chart != null) {
      chart.setDescription(title);
      chart.invalidate();
    }
  }

  /**
   * Posts to the UI thread and reads connecting when the Runnable runs, not when it is posted.
   * While a request is pending both controls are disabled and only the colour and icon follow the
   * link state. Otherwise they are enabled when no device is known or the device reports a
   * connection.
   */
  private void setConnectedUi(final boolean connected) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (connecting) {
          connectLabel.setTextColor(connected ? Color.BLACK : Color.WHITE);
          connectLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, connected ? R.drawable.ic_connected_black_24dp
              : R.drawable.ic_connected_white_24dp, 0);
          connectLabel.setEnabled(false);

          showPositionSwitch.setEnabled(false);
        } else {
          connectLabel.setTextColor(connected ? Color.BLACK : Color.WHITE);
          connectLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, connected ? R.drawable.ic_connected_black_24dp
              : R.drawable.ic_connected_white_24dp, 0);
          connectLabel.setEnabled(device == null || device.isConnect());

          showPositionSwitch.setEnabled(device == null || device.isConnect());
          showPositionSwitch.setChecked(account.isShowPosition());
        }
      }
    });
  }

  /**
   * Stores the flag before posting, so the Runnable always draws the latest value. When the flag
   * is false and the screen is disconnected, nothing is repainted.
   */
  private void setWarning(boolean warning) {
    this.warning = warning;
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (MonitorActivity.this.warning) {
          connectLabel.setTextColor(Color.WHITE);
          showPositionSwitch.setTextColor(0xffeeeeee);
          backgroundView.setBackgroundResource(R.drawable.dark_gray_leather_texture);
        } else if (connected) {
          connectLabel.setTextColor(Color.BLACK);
          backgroundView.setBackgroundResource(R.drawable.dark_leather_texture);
        }
      }
    });
  }

  /**
   * Sets the icon typeface on the battery, signal, hand and mute views and the LCD typeface on the
   * two readouts. The temperature shows as unknown until the first reading. The mute icon is only
   * made visible here and is never hidden.
   */
  private void initLcd() {
    L.d("DeviceDetailFragment initLcd");

    this.chart.setClickable(true);
    this.chart.setOnClickListener(this);

    batteryText.setTypeface(App.iconTypeface);
    signalText.setTypeface(App.iconTypeface);

    if (account.isWearRightHand()) {
      wearHandText.setText(R.string.wear_hand_right);
    } else {
      wearHandText.setText(R.string.wear_hand_left);
    }

    wearHandText.setTypeface(App.iconTypeface);
    mutedIcon.setTypeface(App.iconTypeface);
    if (account.isMuted()) {
      mutedIcon.setVisibility(View.VISIBLE);
    }

    temperatureText.setTypeface(App.lcdTypeface);
    alarmTemperatureText.setTypeface(App.lcdTypeface);

    temperatureText.setText(getString(R.string.temperature_unknown));
    alarmTemperatureText.setText(getString(R.string.temperature_formatted,
        account.getAlarmTemperature()[App.temperatureFormat], App.temperatureUnitShort));
  }

  /**
   * Fixes the left axis to TEMP_MIN through TEMP_MAX of the current format. The right position
   * axis is shown only while position display is on, with a range of 0.5 to 6.5, which puts whole
   * values 1 to 6 half a step inside the edges. It then installs empty data through resetChart.
   */
  private void initChart() {
    L.d("DeviceDetailFragment initChart");

    chart.setVisibleYRange(Constant.TEMP_MAX[App.temperatureFormat] - Constant.TEMP_MIN[App.temperatureFormat],
        YAxis.AxisDependency.LEFT);
    chart.setDoubleTapToZoomEnabled(false);

    YAxis yAxis = chart.getAxisLeft();
    yAxis.setValueFormatter(new TemperatureFormatter());
    yAxis.setTypeface(App.bookTypeface);
    yAxis.b(11);
    yAxis.a(ColorTemplate.getHoloBlue());
    yAxis.setAxisMaxValue(Constant.TEMP_MAX[App.temperatureFormat]);
    yAxis.setAxisMinValue(Constant.TEMP_MIN[App.temperatureFormat]);
    yAxis.d(false);
    yAxis.a(true);
    yAxis.b(true);

    chart.getAxisRight().c(account.isShowPosition());
    if (this.account.isShowPosition()) {
      YAxis yAxisPosition = chart.getAxisRight();
      yAxisPosition.setValueFormatter(new PositionIconFormatter());
      yAxisPosition.setTypeface(App.positionTypeface);
      yAxisPosition.a(50f);
      yAxisPosition.a(getResources().getColor(R.color.position));
      yAxisPosition.setAxisMaxValue(6.5f);
      yAxisPosition.setAxisMinValue(0.5f);
      yAxisPosition.d(false);
      yAxisPosition.a(false);
    }

    chart.setHighlightEnabled(false);
    chart.setTouchEnabled(true);
    chart.setDragEnabled(true);
    chart.setScaleEnabled(true);
    chart.setPinchZoom(false);

    MyMarkerView mv = new MyMarkerView(MonitorActivity.this, R.layout.custom_marker_view);
    chart.setMarkerView(mv);

    chart.setHighlightIndicatorEnabled(false);
    chart.a(2000, Easing.EasingOption.EaseInOutQuart);

    chart.setDescriptionTypeface(App.bookTypeface);
    resetChart();

    Legend l = chart.getLegend();

    l.setForm(Legend.LegendForm.CIRCLE);
    l.setTypeface(App.bookTypeface);
    l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

    chart.invalidate();
  }

  /**
   * Installs 10 empty label slots with no data set. The next addTemperatureEntry therefore finds
   * no temperature set and starts a fresh chart at the current time.
   */
  private void resetChart() {
    L.d("DeviceDetailFragment reset");
    addEmptyData();
    temperatureText.setText(getString(R.string.temperature_unknown));
  }

  /**
   * Runs after a temperature format broadcast. It shows the last reading again only if a reading
   * has been charted, always rewrites the alarm text for the current format, and rebuilds the
   * chart axes only while nothing has been loaded.
   */
  final void refreshDisplay() {
    if (hasLoadedData) {
      temperatureText.setText(formatTemperature(lastTemperature));
    }
    alarmTemperatureText.setText(getString(R.string.temperature_formatted,
        account.getAlarmTemperature()[App.temperatureFormat], App.temperatureUnitShort));

    if (!hasLoadedData) {
      initChart();
    }
  }

  /**
   * Same as setStartTime, but takes the current time, for a chart that begins with a live reading.
   */
  private void setStartTimeNow() {
    Calendar calendar = Calendar.getInstance();
    startYear = calendar.get(Calendar.YEAR);
    startMonth = calendar.get(Calendar.MONTH);
    startDay = calendar.get(Calendar.DAY_OF_MONTH);
    startHour = calendar.get(Calendar.HOUR_OF_DAY);
    startMinute = calendar.get(Calendar.MINUTE);
    startSecond = calendar.get(Calendar.SECOND);
    Date date = calendar.getTime();
    L.i("setStartTime: " + App.shortDateFormat.format(date));
  }

  /**
   * Replays a stored session into the chart. It uses the account's current monitor, or else the
   * newest session by startTime. Each stored row becomes a labelled point, and the slots left up
   * to maxEntryCount are padded with labels 5 seconds apart after the last row. For example, with
   * 10 slots and 4 rows, 6 padded labels follow the fourth row's time.
   */
  final void loadMonitorData() {

    Highlight[] highlights = chart.getHighlighted();
    // A highlight on data set 1 points into the position set, which the rebuild below may leave
    // out, so it is cleared first.
    if (highlights != null && highlights.length > 0 && highlights[0].getDataSetIndex() == 1) {
      chart.highlightTouch((Highlight) null);
    }

    chart.getAxisRight().c(account.isShowPosition());
    if (this.account.isShowPosition()) {
      YAxis yAxisPosition = chart.getAxisRight();
      yAxisPosition.setValueFormatter(new PositionIconFormatter());
      yAxisPosition.setTypeface(App.positionTypeface);
      yAxisPosition.a(50f);
      yAxisPosition.a(getResources().getColor(R.color.position));
      yAxisPosition.setAxisMaxValue(6.5f);
      yAxisPosition.setAxisMinValue(0.5f);
      yAxisPosition.d(false);
      yAxisPosition.a(false);
    }

    float temSum = 0;
    float temMean = 0;

    // quotes are doubled so the values cannot break out of the SQL string literals
    Monitor monitor = account.getCurMonitor();
    if (monitor == null) {
      List<Monitor> monitors = App.database.findAllByWhere(Monitor.class, "account_id='"
          + String.valueOf(account.getId()).replace("'", "''") + "' order by startTime desc");
      // a child connected a moment ago has no session until the first reading arrives
      if (monitors.isEmpty()) {
        return;
      }
      monitor = monitors.get(0);
    }
    OneToManyLazyLoader<Monitor, MonitorData> list = monitor.getDatas();
    // When the monitor has no loaded relation, the session is fetched again by account and start
    // time, and the first match supplies the data rows.
    if (list == null) {
      list = App.database.findAllByWhere(Monitor.class, "account_id='"
          + String.valueOf(account.getId()).replace("'", "''") + "' and startTime='"
          + String.valueOf(monitor.getStartTime()).replace("'", "''") + "'").get(0).getDatas();
    }
    if (list != null) {
      List<MonitorData> dataList = list.getList();
      if (dataList != null && dataList.size() > 0) {
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<Entry> yVals2 = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();

        if (maxEntryCount < dataList.size()) {
          maxEntryCount = dataList.size();
        }
        float value = 0;
        // items whose time fails to parse are left out of the sum, so they are not counted either
        int summed = 0;
        // calendar starts at the current time and is moved to the last row's time when i reaches
        // the last index. The padding therefore follows the final row, or the current time if that
        // row's time fails to parse.
        for (int i = 0; i < maxEntryCount; i++) {
          if (i < dataList.size()) {
            try {
              MonitorData data = dataList.get(i);
              Date date = App.dateTimeFormat.parse(data.getTime());
              String xVal = null;
              // The first row's time becomes the start time, so a later live rebuild through
              // resetChartData keeps the same label origin.
              if (i == 0) {
                Calendar calendarStart = Calendar.getInstance();
                calendarStart.setTime(date);
                setStartTime(calendarStart);
                xVal = App.shortDateFormat.format(date);
              } else {
                xVal = App.longDateFormat.format(date);
              }
              xVals.add(xVal);

              value = data.getValue();
              // The average is labelled in the chosen unit, so it sums in that unit.
              temSum = temSum + (App.temperatureFormat == 1 ? Utils.celsiusToFahrenheit(value) : value);
              summed++;
              if (i == (dataList.size() - 1)) {
                calendar.setTime(date);
                if (App.temperatureFormat == 1) {
                  float fahrenheitValue = Utils.celsiusToFahrenheit(value);
                  temperatureText.setText(formatTemperature(fahrenheitValue));
                } else {
                  temperatureText.setText(formatTemperature(value));
                }
              }

              // Stored values are Celsius and are converted point by point in format 1, the same
              // conversion the average uses above.
              if (App.temperatureFormat == 1) {
                float fahrenheitValue = Utils.celsiusToFahrenheit(value);
                Entry entry = new Entry(fahrenheitValue, i);
                yVals.add(entry);
              } else {
                Entry entry = new Entry(value, i);
                yVals.add(entry);
              }

              // Position points are added only while display is on, at the same x as their
              // temperature point, so the two sets line up.
              if (account.isShowPosition()) {
                float positionValue = App.getPosition(data.getPosition());
                Entry position = new Entry(positionValue, i);
                yVals2.add(position);
              }

              L.i("xVal:" + xVal);
            } catch (ParseException e) {
              e.printStackTrace();
            }
          } else {
            calendar.add(Calendar.SECOND, 5);
            Date time =  calendar.getTime();
            String xVal = App.longDateFormat.format(time);
            L.i("xVal:" + xVal);
            xVals.add(xVal);
          }
        }

        temMean = temSum / summed;
        String message = getString(R.string.average_temperature)
            + new DecimalFormat("###,###,###.##").format(temMean)
            + App.temperatureUnit;
        chart.setDescription(message);

        ArrayList<LineDataSet> dataSets = new ArrayList<>();
        LineDataSet temSet = new LineDataSet(yVals, getString(R.string.temperature));
        temSet = App.styleBlueDataSet(temSet, MonitorActivity.this);
        int lineColor;
        int pointColor;
        // value is the stored Celsius reading, so it is compared with the Celsius alarm.
        if (value >= account.getAlarmTemperature()[0]) {
          lineColor = getResources().getColor(android.R.color.holo_red_light);
          pointColor = getResources().getColor(android.R.color.holo_red_light);
        } else {
          lineColor = getResources().getColor(android.R.color.holo_blue_dark);
          pointColor = getResources().getColor(android.R.color.holo_blue_light);
        }
        temSet.setColor(lineColor);
        temSet.g(lineColor);
        temSet.h(pointColor);

        dataSets.add(temSet);

        if (account.isShowPosition()) {
          LineDataSet positionSet = new LineDataSet(yVals2, getString(R.string.position_no_to_up));
          positionSet = App.stylePurpleDataSet(positionSet, MonitorActivity.this);

          dataSets.add(positionSet);
        }

        LineData chartData = new LineData(xVals, dataSets);

        setLimitLines(chartData);

        // The visible range is set again for the current format, since a format change may have
        // happened since initChart.
        chart.setVisibleYRange(Constant.TEMP_MAX[App.temperatureFormat] - Constant.TEMP_MIN[App.temperatureFormat], YAxis.AxisDependency.LEFT);
        chart.setData(chartData);
        // the next live reading goes on from the loaded session instead of clearing the chart
        hasLoadedData = true;
        chart.getAxisRight().c(account.isShowPosition());
        chart.a(2000, Easing.EasingOption.EaseInOutQuart);
        chart.notifyDataSetChanged();
        chart.invalidate();
      }
    }
  }

  /**
   * Makes 10 labels from the current time in 5-second steps with no data set, and shows the
   * no-data text as the description. addTemperatureEntry treats a missing set 0 as the cue to
   * start a new chart.
   */
  private void addEmptyData() {
    Calendar calendar = Calendar.getInstance();
    ArrayList<String> xVals = new ArrayList<>();

    String xVal = null;
    Date time =  calendar.getTime();
    for (int i = 0; i < 10; i++) {
      time =  calendar.getTime();
      if(i == 0){
        xVal = App.shortDateFormat.format(time);
      }else{
        calendar.add(Calendar.SECOND, 5);
        xVal = App.longDateFormat.format(calendar.getTime());
      }

      L.v("xVal:" + xVal);
      xVals.add(xVal);
    }

    LineData data = new LineData(xVals);
    setLimitLines(data);
    L.d("addEmptyData DataSetCount：" + data.getDataSetCount());
    chart.setDescription(getString(R.string.no_data));
    chart.setData(data);
    chart.invalidate();
  }

  /**
   * Checks in order: a Bluetooth service exists, the App has a free slot, and Bluetooth is on;
   * otherwise it shows the slot toast or the failure dialog. An already connected screen does
   * nothing. The timer starts before the request, so its 20 seconds cover the whole attempt.
   */
  private void connect() {
    if (((App) getApplication()).bluetoothService != null) {
      if (((App) getApplication()).hasFreeSlot()) {
        if (((App) getApplication()).bluetoothService.isBluetoothEnabled()) {
          if (!connected) {
            connecting = true;
            statusMessageId = R.string.encouraging_connect_device;
            setActionBarTitleRes(R.string.encouraging_connect_device);
            setChartDescription(getString(statusMessageId));
            progressBar.setVisibility(View.VISIBLE);
            L.i("connecting: " + deviceAddress);
            connectTimer.start();
            L.d("Connect request result=" + ((App) getApplication()).bluetoothService.connect(deviceAddress));
          }
        } else {
          showConnectFailedDialog();
        }
      } else {
        Toast.makeText(MonitorActivity.this, R.string.slot_full_alert, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Sets connecting so the menu refuses new requests until discovery or the timer clears it. The
   * GATT disconnected broadcast also calls this, so an unexpected drop starts disconnectTimer as
   * well, and its finish shows a dialog only if the link came back.
   */
  final void disconnect() {
    if (((App) getApplication()).bluetoothService != null) {
      connecting = true;
      statusMessageId = R.string.encouraging_disconnect_device;
      setActionBarTitleRes(R.string.encouraging_disconnect_device);
      setChartDescription(getString(statusMessageId));
      progressBar.setVisibility(View.VISIBLE);
      disconnectTimer.start();
      ((App) getApplication()).bluetoothService.disconnect(deviceAddress);
    }
  }

  /**
   * Yes opens the system Bluetooth settings screen; no only closes the dialog. connect uses it
   * when Bluetooth is off, and connectTimer uses it when a connect attempt times out.
   */
  private void showConnectFailedDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(MonitorActivity.this);
    builder.setTitle(R.string.connect_fail_title);
    builder.setMessage(R.string.bluetooth_switch_alert);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
      }
    });
    builder.create().show();
  }

  /**
   * Shows the account name when no request is pending, and the pending request's message
   * otherwise. The timers call it from their finish handlers after connecting has been cleared.
   */
  final void refreshTitle() {
    if (!connecting) {
      updateActionBarTitle(title);
    } else {
      setActionBarTitleRes(statusMessageId);
    }
  }

  /**
   * Confirming calls disconnect, which starts the disconnect timer; the negative button only
   * closes the dialog.
   */
  private void showDisconnectDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(MonitorActivity.this);
    builder.setTitle(R.string.disconnect_alert_title);
    builder.setMessage(R.string.disconnect_unexpected_alert);
    builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        disconnect();
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
      }
    });
    builder.create().show();
  }

  /**
   * Acts only when connected: it starts the disconnect timer and asks the service to drop the
   * link. connecting stays false, so the timer does not move the progress bar, and the menu does
   * not block further requests.
   */
  private void reconnect() {
    if (connected) {
      connecting = false;
      statusMessageId = R.string.encouraging_disconnect_device;
      Toast.makeText(MonitorActivity.this, R.string.encouraging_disconnect_device,
          Toast.LENGTH_LONG).show();
      setActionBarTitleRes(R.string.encouraging_disconnect_device);
      setChartDescription(getString(statusMessageId));
      progressBar.setVisibility(View.VISIBLE);

      disconnectTimer.start();
      ((App) getApplication()).bluetoothService.disconnect(deviceAddress);
    }
  }

  /**
   * The actions the Bluetooth service broadcasts; gattReceiver compares against the same strings.
   */
  private static IntentFilter gattIntentFilter() {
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
   * Handles only broadcasts whose address extra equals this screen's deviceAddress.
   * TextUtils.equals also counts null as equal to null, so with no stored address, a broadcast
   * with no address extra still gets through.
   */
  private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String address = intent.getStringExtra("com.vo.bct.EXTRA_DATA_ADDRESS");
      if (TextUtils.equals(deviceAddress, address)) {
        if ("com.vo.bct.ACTION_GATT_CONNECTED".equals(action)) {
          L.i("-----------------connected-----------------");
          connected = true;
          setConnectedUi(true);
        } else if ("com.vo.bct.ACTION_GATT_DISCONNECTED".equals(action)) {
          L.i("-----------------disconnected-----------------");
          connected = false;
          disconnect();
          temperatureText.setText(getString(R.string.temperature_unknown));
          setConnectedUi(false);
        } else if ("com.vo.bct.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
          L.i("-----------------discovered-----------------");
          connecting = false;
          statusMessageId = R.string.encouraging_connected_device;
          Toast.makeText(MonitorActivity.this, R.string.encouraging_connected_device,
              Toast.LENGTH_LONG).show();
          setActionBarTitleRes(R.string.encouraging_connected_device);
          setChartDescription(getString(R.string.status_connected));
          progressBar.setVisibility(View.INVISIBLE);
          progressBar.setProgress(0);
          progressBar.setSecondaryProgress(0);
        } else if ("com.vo.bct.ACTION_GATT_SERVICES_DISCOVER_FAILURE".equals(action)) {
          L.i("-----------------discovering failed-----------------");
          connecting = false;
          connected = false;
          statusMessageId = R.string.encouraging_connect_device_failed;
          ((App) getApplication()).bluetoothService.disconnect(deviceAddress);
          Toast.makeText(MonitorActivity.this, R.string.encouraging_connect_device_failed,
              Toast.LENGTH_LONG).show();
          setActionBarTitleRes(R.string.encouraging_connect_device_failed);
          setChartDescription(getString(R.string.status_disconnected));
          progressBar.setVisibility(View.INVISIBLE);
          progressBar.setProgress(0);
          progressBar.setSecondaryProgress(0);
        } else if ("com.vo.bct.ACTION_REMOTE_RSSI_READ".equals(action)) {
          // When the extra is missing the default is -1, which showRssi counts as the strongest
          // level.
          int rssi = intent.getIntExtra("com.vo.bct.EXTRA_DATA_RSSI", -1);
          showRssi(rssi);
        } else if ("com.vo.bct.ACTION_DATA_AVAILABLE".equals(action)) {
          // The packet comes in the extra with the same key that RSSI broadcasts use.
          final byte[] value = intent.getByteArrayExtra("com.vo.bct.EXTRA_DATA_RSSI");
          // With no session charted yet, the chart is emptied first, so this reading starts a
          // fresh chart at the current time.
          if (!hasLoadedData) {
            L.d("resetChart");
            MonitorActivity.this.resetChart();
          }
          onTemperatureData(value);
        }
      }
    }
  };

  private static IntentFilter tempFormatIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.vo.bct.ACTION_TEMP_FORMAT_CHANGE");
    return intentFilter;
  }

  /**
   * A change of temperature format only redraws the readouts and the chart setup; points already
   * charted keep their values.
   */
  private final BroadcastReceiver tempFormatReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      refreshDisplay();
    }
  };

  private static IntentFilter warningIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.vo.bct.ACTION_RESUME_WARNING_ALERT");
    return intentFilter;
  }

  /**
   * Turns the warning look back on only while connected; a disconnected screen ignores the
   * broadcast.
   */
  private final BroadcastReceiver warningReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          if (connected) {
            setWarning(true);
          }
        }
      });
    }
  };

  /**
   * Request codes: 1001 comes back from a screen that allows connecting, 1002 from the device
   * scan, 1003 from personalisation, and 1007 from the warning screen. A result of 1001 on request
   * 1003 means the account is leaving this screen.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1001) {
      if (resultCode == RESULT_OK) {
        L.d("connect");
        // With a stored address it connects straight away unless a request is pending; with none
        // it opens the scan first, whose result comes back as 1002.
        if (!TextUtils.isEmpty(deviceAddress)) {
          if (!connecting) {
            connect();
          }
        } else {
          Intent scanIntent = new Intent(this, RippleDeviceScanActivity.class);
          startActivityForResult(scanIntent, 1002);
        }
      }
    } else if (requestCode == 1003) {
      if (resultCode == 1001) {
        reconnect();
        // The main screen handles the deleted child as after a delete started there.
        setResult(1001, data);
        finish();
      } else {
        title = account.getName();
        refreshTitle();
        updateDisplay(account);
      }
    } else if (requestCode == 1002) {
      // The scanned address is saved on the account and in the database before connecting, so
      // later sessions reuse it.
      if (resultCode == RESULT_OK) {
        deviceAddress = data.getStringExtra("new_device_address");
        if (!TextUtils.isEmpty(deviceAddress)) {
          account.setDeviceAddress(deviceAddress);
          App.database.update(account);
          if (!connecting) {
            connect();
          }
        }
      }
    } else if (requestCode == 1007) {
      // Any result except cancel mutes that account for 10, matching the mute toast. The mute icon
      // appears only when the muted account is the one on this screen.
      if (resultCode != RESULT_CANCELED) {
        setWarning(false);
        Toast.makeText(this, R.string.mute_for_10_minutes, Toast.LENGTH_LONG).show();
        String accountId = data.getStringExtra("account_id");
        ((App) getApplication()).muteWarning(accountId, 10);
        if (account.getId().equals(accountId)) {
          mutedIcon.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * The history screen opens only while no link is up and no request is pending; during a live
   * session, taps on the chart do nothing.
   */
  @Override public void onClick(View view) {
    if (view == chart && !connected && !connecting) {
      Intent intent = new Intent(MonitorActivity.this, SimpleHistoricalActivity.class);
      intent.putExtra("account_id", accountId);
      startActivity(intent);
    }
  }

  /**
   * The account must be looked up before ButterKnife.inject. The injected views must exist before
   * initLcd and initChart, which read both the account and the views. Receivers are registered
   * last, so no broadcast reaches half-built views, and onDestroy unregisters the same three.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_monitor);

    accountId = getIntent().getStringExtra("account_id");
    account = App.findAccountById(accountId);
    this.title = account.getName();

    ButterKnife.inject(this);

    setSupportActionBar(toolbar);
    toolbar.setTitle(R.string.app_name_short);
    App.applyTitleTypeface(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      }
    });

    // Replaces the bar's indeterminate drawable with a smooth progress drawable using an
    // accelerating interpolator.
    progressBar.setIndeterminateDrawable(
        new SmoothProgressDrawable.Builder(MonitorActivity.this).interpolator(
            new AccelerateInterpolator())
            .build());

    initLcd();
    initChart();

    connectLabel.setTypeface(App.bookTypeface);
    showPositionSwitch.setChecked(account.isShowPosition());
    showPositionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The current session stays: the service stores each reading on it.
        account.setShowPosition(isChecked);
        App.database.update(account);
        updateDisplay(account);
        // While connected, the chart is emptied so that the next reading rebuilds it with or
        // without the position set; while disconnected, only its drawable state is refreshed.
        if (!connected) {
          chart.refreshDrawableState();
        } else {
          resetChart();
        }
      }
    });

    // When account.getState() is 2, the screen starts as connected: the device found by the stored
    // address is marked connected, and the stored session is replayed into the chart.
    if (account.getState() == 2) {
      connected = true;
      connecting = false;

      deviceAddress = account.getDeviceAddress();
      device = App.findDeviceByAddress(deviceAddress);
      if (device != null) {
        device.setConnect(true);
      }

      refreshTitle();
      setConnectedUi(true);

      MonitorActivity.this.loadMonitorData();
    }

    registerReceiver(warningReceiver, warningIntentFilter());
    registerReceiver(gattReceiver, gattIntentFilter());
    registerReceiver(tempFormatReceiver, tempFormatIntentFilter());
  }

  /**
   * The title is refreshed here because the action bar is ready by now, so the pending message or
   * the account name shows at once.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_monitor, menu);
    refreshTitle();
    return super.onCreateOptionsMenu(menu);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    ButterKnife.reset(this);
    unregisterReceiver(tempFormatReceiver);
    unregisterReceiver(gattReceiver);
    unregisterReceiver(warningReceiver);
    // A pending connection keeps its timeout while the screen pauses, until it is destroyed.
    connectTimer.cancel();
    disconnectTimer.cancel();
  }

  /**
   * connect needs an address; without one it opens the scan if Bluetooth is on, else the failure
   * dialog. connect and disconnect show the pending message as a toast instead of starting a
   * second request. Personalisation returns through request 1003; history and medical screens open
   * without a result.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        result = true;
        break;
      case R.id.connect:
        L.d("connect");
        if (!TextUtils.isEmpty(deviceAddress)) {
          if (!connecting) {
            connect();
          } else {
            Toast.makeText(this, statusMessageId, Toast.LENGTH_LONG).show();
          }
        } else {
          if (((App) getApplication()).bluetoothService != null
              && ((App) getApplication()).bluetoothService.isBluetoothEnabled()) {
            Intent scanIntent = new Intent(this, RippleDeviceScanActivity.class);
            startActivityForResult(scanIntent, 1002);
          } else {
            showConnectFailedDialog();
          }
        }
        result = true;
        break;
      case R.id.disconnect:
        if (!TextUtils.isEmpty(deviceAddress)) {
          if (!connecting) {
            showDisconnectDialog();
          } else {
            Toast.makeText(this, statusMessageId, Toast.LENGTH_LONG).show();
          }
        }
        result = true;
        break;
      case R.id.action_personalize:
        Intent intent = new Intent(this, HeaderOverlayConfigurationActivity.class);
        intent.putExtra("account_id", accountId);
        startActivityForResult(intent, 1003);

        result = true;
        break;
      case R.id.action_archives:
        Intent historical = new Intent(MonitorActivity.this, SimpleHistoricalActivity.class);
        historical.putExtra("account_id", account.getId());
        startActivity(historical);
        result = true;
        break;
      case R.id.action_medical:
        Intent medical = new Intent(MonitorActivity.this, MedicalActivity.class);
        medical.putExtra("account_id", account.getId());
        startActivity(medical);
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }
}
