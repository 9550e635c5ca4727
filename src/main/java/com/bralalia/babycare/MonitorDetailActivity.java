/*
 * Shows one recorded monitoring session as a line chart of temperature and, optionally, body
 * position over time. onCreate reads the account id and start time from the intent, finds the
 * session, sets up the chart and draws an empty placeholder. It then starts a background task that
 * fills the shared label and entry lists and the max, average and time-range fields. When that
 * task finishes, its main-thread step shows the summary texts and calls showChartData to build the
 * data sets. The position switch saves the account's show-position flag and calls refreshChart,
 * which rebuilds the chart from the same lists.
 */
package com.bralalia.babycare;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MonitorDetailActivity extends BaseActivity {

	protected TextView tookTimeView;

	protected ProgressBar progressBar;

	protected TextView highestView;

	protected LineChart chart;

	TextView positionTitle;

	Switch positionSwitch;

	Toolbar toolbar;

	/**
	 * Set only by showChartData on the main thread; refreshChart treats a non-null value as the
	 * sign that loading has finished.
	 */
	private LineData lineData;

	/**
	 * One label per sample whose time parsed, matched by position to the x index of both entry
	 * lists.
	 */
	private ArrayList<String> xValues;

	/**
	 * Values are already in the display unit, converted to Fahrenheit at creation when
	 * App.temperatureFormat is 1.
	 */
	private ArrayList<Entry> temperatureEntries;

	private ArrayList<Entry> positionEntries;

	/**
	 * Mean of the raw Celsius values of parsed samples; NaN when none parsed.
	 */
	private float averageTemp;

	/**
	 * Highest raw Celsius value; stays 0 when the list is empty, and is converted only for
	 * display.
	 */
	float maxTemperature;

	/**
	 * Set to the first and last sample times in "hh:mm a"; stays null if either parse fails or the
	 * list is empty.
	 */
	String startTimeText;

	String endTimeText;

	Account account;

	Monitor monitor;

	/**
	 * Assigned on the background thread and null until the task runs.
	 */
	List<MonitorData> monitorDatas;

	/**
	 * Replaces the left axis limit lines with a dashed critical line at the account's alarm
	 * temperature and a dashed green line at Constant.TEMP_NOR, each picked for the current unit
	 * by indexing with App.temperatureFormat. The lines go on the chart's axis rather than the
	 * lineData argument, so removeAllLimitLines keeps repeated calls from stacking copies.
	 */
	private void addLimitLines(LineData lineData) {
		LimitLine criticalTempLine = new LimitLine(account.getAlarmTemperature()[App.temperatureFormat],
				getString(R.string.detail_critical_temp, account.getAlarmTemperature()[App.temperatureFormat], App
						.temperatureUnit));
		criticalTempLine.setLineWidth(1.6f);
		criticalTempLine.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
		criticalTempLine.setTextSize(10f);
		criticalTempLine.enableDashedLine(10f, 10f, 0);
		criticalTempLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);

		LimitLine normalTempLine = new LimitLine(Constant.TEMP_NOR[App.temperatureFormat],
				getString(R.string.detail_normal_temp, Constant.TEMP_NOR[App.temperatureFormat],
						App.temperatureUnit));
		normalTempLine.setLineWidth(1.6f);
		normalTempLine.enableDashedLine(10f, 10f, 0);
		normalTempLine.setLineColor(getResources().getColor(android.R.color.holo_green_dark));
		normalTempLine.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
		normalTempLine.setTextSize(10f);
		normalTempLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);

		YAxis yAxis = chart.getAxisLeft();
		yAxis.removeAllLimitLines();
		yAxis.addLimitLine(criticalTempLine);
		yAxis.addLimitLine(normalTempLine);
		yAxis.b(true);
	}

	/**
	 * Runs on the background thread and appends to the shared lists without clearing them, so a
	 * second call would duplicate every point. A sample whose time fails to parse is skipped
	 * without leaving a gap in x indices: three samples with the middle time unparseable give
	 * indices 0 and 1, and the average is taken over two values.
	 */
	private void processMonitorData(List<MonitorData> monitorDatas) {
		int totalSize;
		totalSize = monitorDatas.size();
		float dataSum = 0;
		// advances only for entries whose time could be parsed
		int entryIndex = 0;
		if (totalSize > 0) {
			// highest is seeded from the first sample before any parsing, so that value counts
			// toward the maximum even if its time fails to parse.
			float highest = monitorDatas.get(0).getValue();
			try {
				for (MonitorData monitorData : monitorDatas) {
					try {
						Date time = App.dateTimeFormat.parse(monitorData.getTime());
						String xVal;
						// The first label uses App.shortDateFormat and every later one
						// App.longDateFormat.
						if (entryIndex == 0) {
							xVal = App.shortDateFormat.format(time);
						} else {
							xVal = App.longDateFormat.format(time);
						}
						xValues.add(xVal);
						float value = monitorData.getValue();
						dataSum += value;
						if (value > highest) {
							highest = value;
						}
						// Only the plotted entry is converted; dataSum and highest keep the raw
						// Celsius value, which the display code converts later.
						if (App.temperatureFormat == 1) {
							temperatureEntries.add(new Entry(Utils.celsiusToFahrenheit(value), entryIndex));
						} else {
							temperatureEntries.add(new Entry(value, entryIndex));
						}
						positionEntries.add(new Entry(App.getPosition(monitorData.getPosition()), entryIndex));
						L.i("xVal:" + xVal);
						entryIndex++;
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				throw e;
			}
			maxTemperature = highest;
		}
		// Only parsed items are summed, so only they are counted. An empty list gives 0f/0, which
		// is NaN for floats rather than an exception.
		averageTemp = dataSum / entryIndex;
		// The time range reads the first and last samples whether or not they parsed above. On an
		// empty list, get(0) throws, and the task's catch leaves both texts null.
		try {
			Date startTime = App.dateTimeFormat.parse(monitorDatas.get(0).getTime());
			Date endTime = App.dateTimeFormat.parse(monitorDatas.get(totalSize - 1).getTime());
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
			startTimeText = sdf.format(startTime);
			endTimeText = sdf.format(endTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the session's samples off the main thread, then shows the summary texts and chart on
	 * it. Any exception from processing is printed and swallowed, so onPostExecute still runs with
	 * whatever the fields hold by then.
	 */
	private class LoadMonitorDataAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			monitorDatas = monitor.getDatas().getList();
			try {
				processMonitorData(monitorDatas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (progressBar.isShown()) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			tookTimeView.setText(getString(R.string.took_time, startTimeText, endTimeText));
			String highestText;
			// maxTemperature is kept in Celsius, so it is converted here when Fahrenheit is
			// selected.
			if (App.temperatureFormat == 1) {
				highestText = getString(R.string.detail_highest,
						Utils.celsiusToFahrenheit(maxTemperature),
						App.temperatureUnit);
			} else {
				highestText = getString(R.string.detail_highest,
						maxTemperature,
						App.temperatureUnit);
			}
			// Colours red everything after the last colon, that is the value and unit. With no
			// colon, lastIndexOf gives -1, the span starts at 0 and the whole text turns red.
			Spannable s = new SpannableString(highestText);
			s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)),
					highestText.lastIndexOf(":") + 1,
					highestText.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			highestView.setText(s);
			showChartData();
		}
	}

	/**
	 * Configures both axes and the chart's touch and marker behaviour before any data is set. The
	 * left axis is fixed to TEMP_MIN..TEMP_MAX for the current unit, and setVisibleYRange is given
	 * that full span. The right axis is shown only when the account shows position and is then
	 * fixed to 0.5..6.5.
	 */
	private void setupChart() {
		chart.setVisibleYRange(Constant.TEMP_MAX[App.temperatureFormat] - Constant.TEMP_MIN[App.temperatureFormat],
				YAxis.AxisDependency.LEFT);
		chart.setDoubleTapToZoomEnabled(false);
		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setValueFormatter(new TemperatureFormatter());
		leftAxis.setTypeface(App.bookTypeface);
		leftAxis.b(11);
		leftAxis.a(ColorTemplate.getHoloBlue());
		leftAxis.setAxisMaxValue(Constant.TEMP_MAX[App.temperatureFormat]);
		leftAxis.setAxisMinValue(Constant.TEMP_MIN[App.temperatureFormat]);
		leftAxis.d(false);
		leftAxis.a(true);
		leftAxis.b(true);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.c(account.isShowPosition());
		if (account.isShowPosition()) {
			rightAxis.setValueFormatter(new PositionIconFormatter());
			rightAxis.setTypeface(App.positionTypeface);
			rightAxis.a(50f);
			rightAxis.a(getResources().getColor(R.color.color_purple));
			rightAxis.setAxisMaxValue(6.5f);
			rightAxis.setAxisMinValue(0.5f);
			rightAxis.d(false);
			rightAxis.a(false);
		}

		chart.setDescription("");
		chart.setNoDataTextDescription(getString(R.string.detail_empty_description));
		chart.setHighlightEnabled(false);
		chart.setTouchEnabled(true);
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setPinchZoom(false);
		MyMarkerView mv = new MyMarkerView(this, R.layout.content_marker_view);
		chart.setMarkerView(mv);
		chart.setHighlightIndicatorEnabled(false);
		chart.a(2000, Easing.EasingOption.EaseInOutQuart);
		chart.setDescriptionTypeface(App.bookTypeface);
		chart.invalidate();
	}

	/**
	 * Draws ten x labels with no data sets, so the axes and limit lines are visible while loading.
	 * The first label uses the current time and each later one adds 5 seconds, so the tenth is 45
	 * seconds after the first.
	 */
	private void showPlaceholderData() {
		Calendar calendar = Calendar.getInstance();
		ArrayList<String> xVals = new ArrayList<>();
		calendar.getTime();
		for (int i = 0; i < 10; i++) {
			Date time = calendar.getTime();
			String xVal;
			if (i == 0) {
				xVal = App.shortDateFormat.format(time);
			} else {
				// Each label after the first is 5 seconds after the one before it.
				calendar.add(Calendar.SECOND, 5);
				xVal = App.longDateFormat.format(calendar.getTime());
			}
			L.v("xVal:" + xVal);
			xVals.add(xVal);
		}
		LineData chartData = new LineData(xVals);
		addLimitLines(chartData);
		chart.setData(chartData);
		chart.invalidate();
	}

	/**
	 * Builds the chart data from the lists filled by processMonitorData and must run on the main
	 * thread after it. The temperature set is always data set 0 and the position set, when shown,
	 * data set 1; MyMarkerView and refreshChart both rely on those indices.
	 */
	final void showChartData() {
		if (App.temperatureFormat == 1) {
			// The pattern groups thousands and keeps at most two decimals, so an average of 36.456
			// shows as 36.46.
			chart.setDescription(getString(R.string.detail_average)
							+ new DecimalFormat("###,###,###.##").format(Utils.celsiusToFahrenheit(averageTemp)) +
							App.temperatureUnit);
		} else {
			chart.setDescription(getString(R.string.detail_average)
							+ new DecimalFormat("###,###,###.##").format(averageTemp) + App.temperatureUnit);
		}
		ArrayList<LineDataSet> dataSets = new ArrayList<>();
		LineDataSet monitorDataSet = new LineDataSet(temperatureEntries, getString(R.string.temperature));
		monitorDataSet = App.styleBlueDataSet(monitorDataSet, this);
		int valueCircleColor;
		int valueHighLightColor;
		// Points turn red when maxTemperature, kept in Celsius, is at or above the Celsius alarm.
		if (maxTemperature >= account.getAlarmTemperature()[0]) {
			valueCircleColor = getResources().getColor(android.R.color.holo_red_light);
			valueHighLightColor = getResources().getColor(android.R.color.holo_red_light);
		} else {
			valueCircleColor = getResources().getColor(android.R.color.holo_blue_dark);
			valueHighLightColor = getResources().getColor(android.R.color.holo_blue_light);
		}
		monitorDataSet.setColor(valueCircleColor);
		monitorDataSet.g(valueCircleColor);
		monitorDataSet.h(valueHighLightColor);
		dataSets.add(monitorDataSet);
		if (account.isShowPosition()) {
			LineDataSet positionDataSet = new LineDataSet(positionEntries, getString(R.string.position));
			positionDataSet = App.stylePurpleDataSet(positionDataSet, this);
			dataSets.add(positionDataSet);
		}
		// Each call replaces the chart's data with a new LineData over the shared label list.
		lineData = new LineData(xValues, dataSets);
		addLimitLines(lineData);
		chart.setData(lineData);
		Legend l = chart.getLegend();
		l.setTypeface(App.bookTypeface);
		l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
		l.setForm(Legend.LegendForm.CIRCLE);
		chart.invalidate();
	}

	/**
	 * Redraws after the position switch changes. Axis settings apply at once, but data sets are
	 * rebuilt only once loading has finished with data, reusing the lists instead of reprocessing
	 * them.
	 */
	final void refreshChart() {
		// A highlight on the position set (data set 1) is cleared, since that set may not exist
		// after the switch turns position off.
		Highlight[] highlightTouch = chart.getHighlighted();
		if (highlightTouch != null && highlightTouch.length > 0) {
			if (highlightTouch[0].getDataSetIndex() == 1) {
				chart.highlightTouch((Highlight) null);
			}
		}

		// Axis visibility and styling follow the flag at once, even before data has loaded.
		chart.getAxisRight().c(account.isShowPosition());
		if (account.isShowPosition()) {
			YAxis rightAxis = chart.getAxisRight();
			rightAxis.setValueFormatter(new PositionIconFormatter());
			rightAxis.setTypeface(App.positionTypeface);
			rightAxis.a(50f);
			rightAxis.a(getResources().getColor(R.color.color_purple));
			rightAxis.setAxisMaxValue(6.5f);
			rightAxis.setAxisMinValue(0.5f);
			rightAxis.d(false);
			rightAxis.a(false);
		}

		// lineData is set on the main thread once loading has finished; before that the background
		// task may still be filling the lists.
		if (lineData != null && monitorDatas.size() > 0) {
			if (App.temperatureFormat == 1) {
				chart.setDescription(getString(R.string.detail_average)
								+ new DecimalFormat("###,###,###.##").format(Utils.celsiusToFahrenheit(averageTemp)) +
								App.temperatureUnit);
			} else {
				chart.setDescription(getString(R.string.detail_average)
								+ new DecimalFormat("###,###,###.##").format(averageTemp) + App.temperatureUnit);
			}
			ArrayList<LineDataSet> dataSets = new ArrayList<>();
			LineDataSet monitorDataSet = new LineDataSet(temperatureEntries, getString(R.string.temperature));
			monitorDataSet = App.styleBlueDataSet(monitorDataSet, this);
			int valueCircleColor;
			int valueHighLightColor;
			if (maxTemperature >= account.getAlarmTemperature()[0]) {
				valueCircleColor = getResources().getColor(android.R.color.holo_red_light);
				valueHighLightColor = getResources().getColor(android.R.color.holo_red_light);
			} else {
				valueCircleColor = getResources().getColor(android.R.color.holo_blue_dark);
				valueHighLightColor = getResources().getColor(android.R.color.holo_blue_light);
			}
			monitorDataSet.setColor(valueCircleColor);
			monitorDataSet.g(valueCircleColor);
			monitorDataSet.h(valueHighLightColor);
			dataSets.add(monitorDataSet);
			if (account.isShowPosition()) {
				LineDataSet positionDataSet = new LineDataSet(positionEntries, getString(R.string.position));
				positionDataSet = App.stylePurpleDataSet(positionDataSet, this);
				dataSets.add(positionDataSet);
			}
			// Builds the data sets as showChartData does, but the result is not stored in
			// lineData.
			LineData chartData = new LineData(xValues, dataSets);
			addLimitLines(chartData);
			// Reapplies the same visible range as setupChart together with the new data.
			chart.setVisibleYRange(Constant.TEMP_MAX[App.temperatureFormat] - Constant.TEMP_MIN[App.temperatureFormat],
					YAxis.AxisDependency.LEFT);
			chart.setData(chartData);
			chart.a(2000, Easing.EasingOption.EaseInOutQuart);
			chart.notifyDataSetChanged();
			chart.invalidate();
		}
	}

	/**
	 * Order matters: views are injected before use, the lists exist before the task can fill them,
	 * and the monitor lookup must succeed before setupChart, which reads account.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor_detail);
		ButterKnife.inject(this);
		// ===================== TOOLBAR ====================
		toolbar.setTitle(R.string.monitor_detail);
		App.applyTitleTypeface(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
				overridePendingTransition(R.anim.go_back_slide_in, R.anim.go_back_slide_out);
			}
		});
		// ==================================================
		xValues = new ArrayList<>();
		temperatureEntries = new ArrayList<>();
		positionEntries = new ArrayList<>();
		progressBar.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(this).interpolator(new
				AccelerateInterpolator()).build());
		// Shows "N/A" placeholders until the background task replaces them with real values.
		tookTimeView.setText(getString(R.string.took_time, "N/A", "N/A"));
		String highestText = getString(R.string.detail_highest, "N/A", "");
		Spannable s = new SpannableString(highestText);
		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)),
				highestText.lastIndexOf(":") + 1,
				highestText.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		highestView.setText(s);
		Intent intent = getIntent();
		String accountId = intent.getStringExtra("account_id");
		String monitorStartTime = intent.getStringExtra("monitor_start_time");
		SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.monitor_master_date_format), Locale.getDefault());
		try {
			// If the start time does not parse, the toolbar keeps the monitor_detail title set
			// above.
			Date time = App.dateTimeFormat.parse(monitorStartTime);
			String dateText = dateFormat.format(time);
			toolbar.setTitle(dateText);
		} catch (ParseException e) {
		}
		account = App.findAccountById(accountId);
		// Single quotes in the start time are doubled so the value stays inside its SQL string
		// literal.
		List<Monitor> monitors = App.database.findAllByWhere(Monitor.class,
				"account_id='" + account.getId() + "' and startTime='" + monitorStartTime.replace("'", "''") + "'");
		// The first match is used; with none, the activity shows a toast and finishes before any
		// chart setup runs.
		monitor = monitors.isEmpty() ? null : monitors.get(0);
		if (monitor == null) {
			Toast.makeText(this, R.string.detail_bad_monitor, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setupChart();
		positionTitle.setTypeface(App.bookTypeface);
		tookTimeView.setTypeface(App.bookTypeface);
		highestView.setTypeface(App.bookTypeface);
		showPlaceholderData();
		// Started after the placeholder is drawn, so the real data replaces it when the task
		// finishes.
		new LoadMonitorDataAsyncTask().execute();
		// The saved state is set before the listener is attached, so restoring it does not trigger
		// a save and refresh.
		positionSwitch.setChecked(account.isShowPosition());
		positionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is saved to account before refreshing, because refreshChart reads it
				// from there.
				account.setShowPosition(isChecked);
				App.database.update(account);
				refreshChart();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_monitor_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item goes back with the same slide animation as the toolbar's navigation
		// button.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				overridePendingTransition(R.anim.go_back_slide_in, R.anim.go_back_slide_out);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key uses the same back-and-slide path; only ACTION_DOWN is handled here, and
		// other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			onBackPressed();
			overridePendingTransition(R.anim.go_back_slide_in, R.anim.go_back_slide_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
